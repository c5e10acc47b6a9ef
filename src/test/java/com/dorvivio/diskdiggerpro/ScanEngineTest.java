/*
 * Robolectric tests that run DigDeeperActivity scans over directories or disk images built from
 * Samples, then check what AppCore recovered. Each test writes its input, starts the results
 * screen (through Screens.openResults or a hand-built intent) and waits for the scan. It then
 * compares found(), a sorted list of one summary string per recovered file. AppCore is a singleton
 * shared by every test, so tearDown must clear it after each one.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.asda.fger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Destroys the opened screen and stops the scan; without this, the next test would start with
     * this test's files and flags still set in AppCore.
     */
    @After
    public void tearDown() {
        Screens.reset();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Each entry reads "name@offset type size date hexflags hasDate"; sorting makes the list
     * independent of the order in which the scan reports files.
     */
    private static List<String> found() {
        List<String> list = new ArrayList<>();
        for (RecoveredFile f : AppCore.getInstance().getAllFiles())
            list.add(new File(f.getPath()).getName() + "@" + f.getOffset() + " " + f.getFileType().getName() + " "
                    + f.getSize() + " " + f.getDate() + " " + Integer.toHexString(f.getFileType().getFlags()) + " "
                    + f.getFileType().hasDate());
        list.sort(null);
        return list;
    }

    @Test // Basic scan finds whole and embedded JPEGs only (one holding a thumbnail, one across a 64 KB read)
    public void basicScanFindsWholeAndEmbeddedJpegs() throws Exception {
        File dir = tmp.newFolder("storage");
        Path d = dir.toPath();
        byte[] jpeg = Samples.jpeg(), exif = Samples.jpegWithExifDate("2019:05:06 07:08:09");
        // Bytes FF D8 FF FE start a JPEG whose first segment is a comment of length jpeg.length +
        // 2, counting its own two length bytes, so its body is exactly one whole JPEG; the outer
        // JPEG then goes on with the sample after its SOI. The expected list has one entry of
        // thumbed.length at offset 1000, so the inner copy is not reported on its own.
        byte[] thumbed = cat(new byte[] {-1, -40, -1, -2, (byte) ((jpeg.length + 2) >> 8), (byte) (jpeg.length + 2)},
                jpeg, Arrays.copyOfRange(jpeg, 2, jpeg.length));
        // Offset of the Exif JPEG inside cache.bin: the 1000 leading zeros, the thumbed JPEG, then
        // the 65534-byte zero gap.
        long off2 = 1000 + thumbed.length + 65534;
        Files.write(d.resolve("cache.bin"), cat(new byte[1000], thumbed, new byte[65534], exif, new byte[500]));
        Files.write(d.resolve("photo.jpg"), jpeg);
        Files.write(d.resolve("exif.jpg"), exif);
        Files.createDirectory(d.resolve("sub"));
        Files.write(d.resolve("sub/inner.jpg"), jpeg);
        Files.write(d.resolve("notes.txt"), "not an image".getBytes());
        Files.write(d.resolve("pic.png"), Samples.png());
        // Whole files report this modification time as their date, while JPEGs carved from
        // cache.bin report 0 or their Exif date.
        long mtime = 1262304000000L;
        for (String name : new String[] {"photo.jpg", "exif.jpg", "sub/inner.jpg"})
            new File(dir, name).setLastModified(mtime);
        // Parsed with the same pattern in the JVM's default time zone, giving the date the Exif
        // JPEG in cache.bin is expected to carry.
        long exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2019:05:06 07:08:09").getTime();

        // A mount path with no device runs the basic scan over the folder's files. notes.txt and
        // pic.png are absent from the expected list below.
        DigDeeperActivity activity = Screens.openResults(null, dir.getPath());

        assertEquals(Arrays.asList("cache.bin@1000 JPG " + thumbed.length + " 0 300 true",
                "cache.bin@" + off2 + " JPG " + exif.length + " " + exifDate + " 300 true",
                "exif.jpg@0 JPG " + exif.length + " " + mtime + " 100 true",
                "inner.jpg@0 JPG " + jpeg.length + " " + mtime + " 100 true",
                "photo.jpg@0 JPG " + jpeg.length + " " + mtime + " 100 true"), found());
        assertEquals("5 files found", ((TextView) activity.findViewById(R.id.txtFilesFound)).getText().toString());
    }

    @Test // Pause holds a full scan still, resume finishes it, exit stops and clears it
    public void pauseHoldsScanAndExitClearsIt() throws Exception {
        File img = tmp.newFile("disk.img");
        byte[] png = Samples.png();
        // 32 MB into the image. The assert below needs the paused scan to have found nothing yet.
        long late = 32L << 20;
        try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
            raf.setLength(late + 4096);
            raf.seek(late);
            raf.write(png);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigDeeperActivity.class)
                .putExtra("device", img.getPath()).putExtra("mount", (String) null);
        // Permission is not yet granted here, so no scan starts until the permission result below
        // arrives.
        DigDeeperActivity activity = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup().get();
        AppCore core = AppCore.getInstance();
        assertFalse(core.isScanning());
        Screens.grantStorage();
        activity.onRequestPermissionsResult(50, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).clickMenuItem(R.id.menu_pause);
        assertTrue(core.isPaused());
        // Waits for the pause to take effect, then checks that progress stays unchanged across a
        // further 500 ms.
        Thread.sleep(200);
        float held = core.getProgress();
        Thread.sleep(500);
        assertEquals(held, core.getProgress(), 0f);
        assertTrue(held < 1f && core.isScanning() && core.getAllFiles().isEmpty());
        assertEquals("Paused", ((TextView) activity.findViewById(R.id.txtScanProgress)).getText().toString());

        // The same menu item resumes the scan.
        shadowOf(activity).clickMenuItem(R.id.menu_pause);
        assertTrue(Screens.waitFor(core::isCompleted));
        assertEquals(Arrays.asList("disk.img@" + late + " PNG " + png.length + " 0 0 false"), found());

        // Back asks for confirmation, and its positive button exits and clears every piece of scan
        // state checked below.
        activity.onBackPressed();
        Screens.lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(activity::isFinishing));
        assertTrue(core.getAllFiles().isEmpty() && core.getFilteredFiles().isEmpty());
        assertFalse(core.isCompleted() || core.isScanning() || core.isPaused());
        assertEquals(0f, core.getProgress(), 0f);
    }

    @Test // A full scan goes on past a found file: a PNG stored in a ZIP is not found again, the next file is
    public void fullScanSkipsInsideFoundFile() throws Exception {
        byte[] png = Samples.png(), gif = Samples.gif();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A 30-byte local header plus this 482-byte name puts the stored PNG at offset 512, a
            // sector boundary.
            ZipEntry entry = new ZipEntry("p".repeat(482));
            CRC32 crc = new CRC32();
            crc.update(png);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(png.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(png);
        }
        byte[] zip = bytes.toByteArray();
        File img = tmp.newFile("disk.img");
        // With no gap sectors, the GIF starts at the first sector boundary after the ZIP, at
        // at[1].
        long[] at = Samples.image(img, 0, zip, gif);

        Screens.openResults(img.getPath(), null);

        assertEquals(Arrays.asList("disk.img@0 ZIP " + zip.length + " 0 4 false",
                "disk.img@" + at[1] + " GIF " + gif.length + " 0 0 false"), found());
    }
}
