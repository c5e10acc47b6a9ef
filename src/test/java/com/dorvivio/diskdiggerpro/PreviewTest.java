/*
 * Opens the results screen on an image holding a GIF and then a PNG, taps the PNG cell and checks
 * the preview panel. It checks the info text, the decoded bitmap and the drawn pixels, hiding by
 * Back and by an outside tap, and that the preview's Save writes just that file. previewPng fills
 * the activity and container fields that both tests and tapPng read, so it must run first.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept as a field so the size text and the saved bytes are compared against the same sample.
     */
    private final byte[] png = Samples.png();
    private DigDeeperActivity activity;
    private View container;

    @After
    public void tearDown() {
        Screens.reset();
    }

    private void previewPng() throws Exception {
        File image = tmp.newFile("disk.img");
        // Placing a GIF first means the PNG is not the only cell, so tapPng has to search for it.
        Samples.image(image, 2, Samples.gif(), png);
        activity = Screens.openResults(image.getPath(), null);
        container = activity.findViewById(R.id.preview_fragment_container);
        tapPng();
    }

    private void tapPng() {
        AbsListView grid = activity.getActiveListView();
        int pos = 0;
        // Walks the grid's current children by position until one's text starts with "PNG".
        while (!Screens.texts(grid.getChildAt(pos)).startsWith("PNG"))
            pos++;
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        assertTrue(Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.info_text)).getVisibility() == View.VISIBLE));
        // Idles the main looper for a further second after the info text appears, so work posted
        // with a delay has run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // A tapped file's preview shows its info and decoded image; Back and a tap outside hide it.
    @Test
    public void tapShowsPreviewAndBackHidesIt() throws Exception {
        previewPng();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("File size: " + png.length + " bytes\nDimensions: 16\u00d716",
                ((TextView) activity.findViewById(R.id.info_text)).getText().toString());
        Bitmap preview = FileTypeBase.getPreview();
        assertEquals(16, preview.getWidth());
        assertEquals(16, preview.getHeight());
        assertEquals(0xFFF00080, preview.getPixel(15, 0));
        View view = activity.findViewById(R.id.preview_image);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int side = Math.min(view.getWidth(), view.getHeight());
        // Samples a point offset by side/32 right and down from the centre of the drawn view,
        // which lies in the lower-right quarter of the square image area.
        int c = drawn.getPixel(view.getWidth() / 2 + side / 32, view.getHeight() / 2 + side / 32);
        // >>> binds tighter than &, so each pass compares one byte, from shift 0 up to 24, against
        // 0x80, 0x80, 0x80 and 0xFF in turn, within a tolerance of 8.
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(0xFF808080 >>> shift & 0xFF, c >>> shift & 0xFF, 8);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container.getVisibility());

        tapPng();
        assertEquals(View.VISIBLE, container.getVisibility());
        // Clicking the container itself, not the image or toolbar, counts as a tap outside the
        // preview.
        container.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, container.getVisibility());
    }

    // The preview menu's Save writes only the shown file, though others are selected.
    @Test
    public void previewSaveWritesOnlyShownFile() throws Exception {
        previewPng();
        // Selects every file first, so the test shows Save ignores the selection and writes only
        // the previewed file.
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        // Named after the unique temporary root so the folder is new and can be found by name in
        // the chooser.
        File out = new File(Environment.getExternalStorageDirectory(), tmp.getRoot().getName());
        assertTrue(out.mkdirs());
        Toolbar toolbar = activity.findViewById(R.id.preview_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_preview_save, 0));
        AlertDialog dialog = Screens.lastDialog();
        ListView dirs = dialog.findViewById(R.id.lstDirChooser);
        int pos = 0;
        while (!out.getName().equals(dirs.getItemAtPosition(pos)))
            pos++;
        dirs.performItemClick(null, pos, pos);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast text is matched exactly, including its "1 files" wording.
        assertTrue(Screens.waitFor(() -> "1 files saved.".equals(ShadowToast.getTextOfLatestToast())));
        File[] saved = out.listFiles();
        // Exactly one file must exist in the new folder, proving the GIF selected by Select All
        // was not written.
        assertEquals(1, saved.length);
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
    }
}
