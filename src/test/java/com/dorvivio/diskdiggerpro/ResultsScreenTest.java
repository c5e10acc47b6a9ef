/*
 * Drives the results screen over a one-image disk holding a PNG, a GIF and a PDF. It saves to a
 * chosen folder, sends through content URIs and uploads by FTP to a local Apache FtpServer. It
 * also covers the option filters and layout, and Select All, Select None and exit. open builds the
 * image and records offsets and disk, which name later uses to predict each output file name. The
 * helpers drive dialogs through Screens.lastDialog and read toasts through ShadowToast. tearDown
 * stops any FTP server and calls Screens.reset.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.asda.fger.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import external.store.AppStore;

@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[][] files = {Samples.png(), Samples.gif(), Samples.pdf("Results")};
    private final String[] exts = {"png", "gif", "pdf"};
    /**
     * Filled by open and by the raw-image part of the options test; name reads it, so open must
     * run before name.
     */
    private long[] offsets;
    private String disk;
    /**
     * Held in a field so tearDown can stop it even when an assertion fails mid-test.
     */
    private FtpServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        Screens.reset();
    }

    private DigDeeperActivity open() throws Exception {
        disk = tmp.newFile("disk.img").getPath();
        offsets = Samples.image(new File(disk), 1, files);
        DigDeeperActivity a = Screens.openResults(disk, null);
        // All three samples must be listed before a test continues, so row indices 0 to 2 match
        // files 0 to 2.
        assertEquals(3, AppCore.getInstance().getFilteredFiles().size());
        return a;
    }

    private String name(int i) {
        // Predicts the saved name from the image path. Leading slashes go, and every character
        // outside letters, digits, dot, underscore and hyphen becomes "_". "/tmp/j1/disk.img"
        // gives "tmp_j1_disk.img". If the offset were 512, the PNG would be named
        // "tmp_j1_disk.img.512.png".
        return disk.replaceFirst("^/+", "").replaceAll("[^A-Za-z0-9._-]", "_") + "." + offsets[i] + "." + exts[i];
    }

    private static void tick(DigDeeperActivity a, int... rows) {
        for (int i : rows)
            a.getAdapter().getView(i, null, a.getActiveListView()).findViewById(R.id.chkFileSelected).performClick();
    }

    private static AlertDialog recover(DigDeeperActivity a, int choice) {
        // Clearing toasts first means a later toast() check cannot match a toast from an earlier
        // step.
        ShadowToast.reset();
        Toolbar bar = a.findViewById(R.id.main_toolbar);
        bar.getMenu().findItem(R.id.menu_save_as).getActionView().performClick();
        Screens.lastDialog().findViewById(choice).performClick();
        // Called with a condition that is true at once; the newest dialog is read only after it
        // returns.
        Screens.waitFor(() -> true);
        return Screens.lastDialog();
    }

    private static boolean toast(String prefix) {
        // The null check covers the time before any toast has appeared since the last reset.
        return Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Screens.waitFor(() -> true);
    }

    private static List<Boolean> checks(DigDeeperActivity a) {
        AbsListView grid = a.getActiveListView();
        List<Boolean> out = new ArrayList<>();
        // Reads only the children currently laid out, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++)
            out.add(((Checkable) grid.getChildAt(i).findViewById(R.id.chkFileSelected)).isChecked());
        return out;
    }

    private static List<Long> shownOffsets() {
        List<Long> out = new ArrayList<>();
        for (RecoveredFile f : AppCore.getInstance().getFilteredFiles())
            out.add(f.getOffset());
        return out;
    }

    private static String found(DigDeeperActivity a) {
        return ((TextView) a.findViewById(R.id.txtFilesFound)).getText().toString();
    }

    @Test // Save the selected files into a folder picked in the chooser
    public void savesSelectedFilesIntoChosenFolder() throws Exception {
        DigDeeperActivity a = open();
        // Selects rows 0 and 2, the PNG and the PDF, leaving the GIF out.
        tick(a, 0, 2);
        File target = new File(Environment.getExternalStorageDirectory(), "recovered");
        assertTrue(target.mkdirs());
        AlertDialog chooser = recover(a, R.id.recover_choice_local);
        ListView dirs = chooser.findViewById(R.id.lstDirChooser);
        // The search starts at row 1, so row 0 of the chooser is never compared with the folder
        // name.
        int row = 1;
        while (!"recovered".equals(dirs.getAdapter().getItem(row)))
            row++;
        dirs.performItemClick(null, row, row);
        assertEquals(target.getAbsolutePath(), ((TextView) chooser.findViewById(R.id.txtDirChooseCurrent)).getText());
        press(chooser, AlertDialog.BUTTON_POSITIVE);
        assertTrue(toast("2 files saved."));
        // The folder must hold exactly these two names, so an extra or missing file fails.
        assertEquals(Set.of(name(0), name(2)), Set.of(target.list()));
        for (int i : new int[] {0, 2})
            assertArrayEquals(files[i], Files.readAllBytes(new File(target, name(i)).toPath()));
    }

    @Test // Send the selected files as content URIs the provider answers
    public void sendsSelectedFilesAsContentUris() throws Exception {
        DigDeeperActivity a = open();
        // Selects the GIF and the PDF, so uris index 0 and 1 are expected to map to files 1 and 2.
        tick(a, 1, 2);
        recover(a, R.id.recover_choice_send);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 1; i <= 2; i++) {
            Uri uri = uris.get(i - 1);
            try (InputStream in = resolver.openInputStream(uri)) {
                int size = files[i].length;
                // Waits until the stream reports the whole file available before reading.
                // available returns -1 on an IOException, which keeps the wait going.
                Screens.waitFor(() -> available(in) >= size);
                assertArrayEquals(files[i], in.readAllBytes());
            }
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The display name turns ".<offset>." into " (<offset>).", so with offset 512
                // "tmp_j1_disk.img.512.gif" becomes "tmp_j1_disk.img (512).gif".
                assertEquals(name(i).replace("." + offsets[i] + ".", " (" + offsets[i] + ")."),
                        c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
                assertEquals(files[i].length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            }
        }
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * All users get the password "secret"; calling it with no rights gives a user without
     * WritePermission.
     */
    private static BaseUser user(String name, File home, Authority... rights) {
        BaseUser u = new BaseUser();
        u.setName(name);
        u.setPassword("secret");
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(List.of(rights));
        return u;
    }

    /**
     * Opens the FTP choice, fills server, user, password and remote folder, and presses OK; the
     * dialog is returned so callers can tell a later dialog apart from it.
     */
    private static AlertDialog upload(DigDeeperActivity a, String server, String user, String pass, String dir) {
        AlertDialog d = recover(a, R.id.recover_choice_ftp);
        ((EditText) d.findViewById(R.id.txtFtpServer)).setText(server);
        ((EditText) d.findViewById(R.id.txtFtpUser)).setText(user);
        ((EditText) d.findViewById(R.id.txtFtpPass)).setText(pass);
        ((EditText) d.findViewById(R.id.txtRemoteDir)).setText(dir);
        press(d, AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    @Test // FTP upload is Pro only; real server, refused store prompt, wrong password
    public void uploadsByFtpForProWithErrorPrompt() throws Exception {
        DigDeeperActivity a = open();
        tick(a, 0, 1);
        AlertDialog pro = recover(a, R.id.recover_choice_ftp);
        // Before the purchase flag is set, the FTP choice shows the Pro prompt instead of the
        // connection form.
        assertEquals(a.getString(R.string.str_getpro3), shadowOf(pro).getMessage().toString());
        assertNull(pro.findViewById(R.id.txtFtpServer));

        AppStore.markPurchased(true);
        File home = tmp.newFolder("ftp");
        File up = new File(home, "up");
        File readOnly = tmp.newFolder("ro");
        assertTrue(up.mkdir());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user("writer", home, new WritePermission()));
        users.save(user("reader", readOnly));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        String address = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();

        upload(a, address, "writer", "secret", "up");
        assertTrue(toast("2 file(s) uploaded successfully."));
        assertEquals(Set.of(name(0), name(1)), Set.of(up.list()));
        for (int i = 0; i <= 1; i++)
            assertArrayEquals(files[i], Files.readAllBytes(new File(up, name(i)).toPath()));

        // The reader has no write permission on its home, so the first file fails and a new error
        // dialog replaces the FTP form.
        AlertDialog ftp = upload(a, address, "reader", "secret", "");
        assertTrue(Screens.waitFor(() -> Screens.lastDialog() != ftp));
        AlertDialog error = Screens.lastDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Failed to upload " + name(0)));
        // Declining the error prompt ends the upload. It must report zero uploads, open no further
        // dialog and leave the read-only folder empty.
        press(error, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(toast("0 file(s) uploaded successfully."));
        assertSame(error, Screens.lastDialog());
        assertEquals(0, readOnly.list().length);

        upload(a, address, "writer", "wrong", "");
        // 530 is the FTP reply for a refused login, here caused by the wrong password.
        assertTrue(toast("Could not upload file(s): 530"));
    }

    /**
     * Only fills the options dialog; the caller presses OK after any further changes.
     */
    private static AlertDialog options(DigDeeperActivity a, boolean minSize, String size, boolean minDate,
            boolean maxDate) {
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        AlertDialog d = Screens.lastDialog();
        ((CheckBox) d.findViewById(R.id.chkMinFileSize)).setChecked(minSize);
        ((EditText) d.findViewById(R.id.txtMinFileSize)).setText(size);
        ((CheckBox) d.findViewById(R.id.min_date_checkbox)).setChecked(minDate);
        ((CheckBox) d.findViewById(R.id.max_date_checkbox)).setChecked(maxDate);
        return d;
    }

    @Test // Options dialog size and date filters, list view, thumbnail size
    public void optionsFilterBySizeAndDateAndSwitchToList() throws Exception {
        DigDeeperActivity a = open();
        // The PDF's size is the minimum, and only files strictly larger are expected to stay, kept
        // in image order.
        int min = files[2].length;
        List<Long> bigger = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            if (files[i].length > min)
                bigger.add(offsets[i]);
        press(options(a, true, Integer.toString(min), true, true), AlertDialog.BUTTON_POSITIVE);
        assertEquals(bigger, shownOffsets());
        // The filtered caption takes the shown count and the hidden count; with two shown it reads
        // as 2 and 1.
        assertEquals(String.format(a.getString(R.string.str_files_found_filtered), bigger.size(), 3 - bigger.size()),
                found(a));

        // After "12kB" is typed, the shown list is still expected to equal the earlier result,
        // while the layout switches to list view and small thumbnails.
        AlertDialog d = options(a, true, "12kB", true, true);
        ((RadioButton) d.findViewById(R.id.radio_results_list)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.radio_thumb_small)).setChecked(true);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(bigger, shownOffsets());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lstFiles).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gridFiles).getVisibility());
        View row = a.getAdapter().getView(0, null, a.getActiveListView());
        ImageView thumb = row.findViewById(R.id.imgFileThumb);
        // A small thumbnail is expected to be 80 dp wide, converted to pixels by the screen
        // density.
        assertEquals((int) (80 * a.getResources().getDisplayMetrics().density), thumb.getLayoutParams().width);

        File photos = tmp.newFolder("photos");
        Calendar cal = Calendar.getInstance();
        for (int month : new int[] {Calendar.JANUARY, Calendar.MARCH}) {
            // Calendar.JANUARY and MARCH are 0 and 2, so the files are IMG_0.jpg and IMG_2.jpg,
            // modified at noon on 10 January and 10 March 2020.
            File jpg = new File(photos, "IMG_" + month + ".jpg");
            Files.write(jpg.toPath(), Samples.jpeg());
            cal.set(2020, month, 10, 12, 0);
            assertTrue(jpg.setLastModified(cal.getTimeInMillis()));
        }
        AppCore.getInstance().stopScan();
        // With a null device and a folder path, the results screen lists files from that folder;
        // both JPEGs must be listed before filtering.
        DigDeeperActivity b = Screens.openResults(null, photos.getPath());
        assertEquals(2, AppCore.getInstance().getAllFiles().size());
        AlertDialog dates = options(b, false, "0", false, true);
        dates.findViewById(R.id.max_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) Screens.lastDialog();
        // A maximum date of 10 February 2020 keeps the January photo and drops the March one,
        // giving one shown and one hidden.
        picker.updateDate(2020, Calendar.FEBRUARY, 10);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2020-02-10", ((TextView) dates.findViewById(R.id.max_date_text)).getText().toString());
        press(dates, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppCore.getInstance().getFilteredFiles().size());
        assertTrue(AppCore.getInstance().getFilteredFiles().get(0).getPath().endsWith("IMG_0.jpg"));
        assertEquals(String.format(b.getString(R.string.str_files_found_filtered), "1", "1"), found(b));

        Screens.reset();
        disk = tmp.newFile("raw.img").getPath();
        // A PNG plus a DNG dated 2 January 2022, so only the DNG has a date.
        offsets = Samples.image(new File(disk), 1, Samples.png(), Samples.dng("2022:01:02 03:04:05"));
        DigDeeperActivity c = Screens.openResults(disk, null);
        String caption = ((TextView) c.getAdapter().getView(1, null, c.getActiveListView())
                .findViewById(R.id.txtFileCaption)).getText().toString();
        // The caption is passed as the assertion message so a failure shows the actual text.
        assertTrue(caption, caption.startsWith("DNG\n") && caption.endsWith("\n2022-01-02"));
        AlertDialog raw = options(c, false, "0", false, true);
        raw.findViewById(R.id.max_date_button).performClick();
        ((DatePickerDialog) Screens.lastDialog()).updateDate(2022, Calendar.JANUARY, 1);
        press(Screens.lastDialog(), AlertDialog.BUTTON_POSITIVE);
        press(raw, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(offsets[0]), shownOffsets());
    }

    @Test // Select all/none and the exit prompt
    public void selectsAllAndNoneAndExits() throws Exception {
        DigDeeperActivity a = open();
        shadowOf(a).clickMenuItem(R.id.menu_select_all);
        Screens.waitFor(() -> true);
        assertEquals(List.of(true, true, true), checks(a));
        shadowOf(a).clickMenuItem(R.id.menu_unselect_all);
        Screens.waitFor(() -> true);
        assertEquals(List.of(false, false, false), checks(a));
        // Select None must clear the selection on the RecoveredFile objects, not only the
        // checkboxes.
        for (RecoveredFile f : AppCore.getInstance().getFilteredFiles())
            assertFalse(f.isSelected());

        a.onBackPressed();
        AlertDialog exit = Screens.lastDialog();
        assertEquals(a.getString(R.string.str_confirmexit), shadowOf(exit).getMessage().toString());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        // Confirming exit is expected to finish the activity, empty the file list and leave no
        // scan running.
        assertTrue(a.isFinishing());
        assertTrue(AppCore.getInstance().getAllFiles().isEmpty());
        assertFalse(AppCore.getInstance().isScanning());
    }
}
