/*
 * Builds a device image from sample files and checks what the full scan reports. Samples.image
 * writes the files into a temporary image and returns each file's start offset. The scan runs
 * through Screens.openResults or AppCore.startScan. Results are read from the shared
 * AppCore.getInstance() and compared as strings built by found, so expected and actual lists must
 * be in the same offset order. tearDown calls Screens.reset after each test.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScanTest {
    private static final String DATE = "2019:05:17 13:45:21";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Screens.reset();
    }

    /**
     * Renders each file as "TYPE@offset:size title date" so a whole result list compares in one
     * assertEquals and a mismatch shows the entry. A null title concatenates as "null", which the
     * expected strings produce the same way.
     */
    private static List<String> found(List<RecoveredFile> files) {
        List<String> out = new ArrayList<>();
        for (RecoveredFile f : files)
            out.add(f.getFileType().getName() + "@" + f.getOffset() + ":" + f.getSize() + " "
                    + f.getTitle() + " " + f.getDate());
        return out;
    }

    // A device image with one of each type is found, sized, titled and dated.
    @Test
    public void fullScanFindsSizesTitlesAndDatesEachType() throws Exception {
        // Entries pair by index with types and titles below. Several types appear twice, such as
        // two MP3 tag versions, two AMR kinds and two PDF layouts, and each copy must be found on
        // its own.
        byte[][] files = {Samples.gif(), Samples.png(), Samples.mp3Id3v23("Ann", "One"),
            Samples.mp3Id3v24("Bob", "Two"), Samples.mp4(), Samples.amr(), Samples.amrWideband(), Samples.wav(),
            Samples.pdfLinearized("Linear doc"), Samples.pdf("Plain doc"), Samples.rar(), Samples.zip(),
            Samples.docx(), Samples.xlsx(), Samples.pptx(), Samples.odt(), Samples.epub(), Samples.apk(),
            Samples.doc(), Samples.docWithTwoMasterSectors(), Samples.xls(), Samples.ppt(),
            Samples.tiffLittleEndian(DATE), Samples.tiffBigEndian(DATE), Samples.cr2(DATE), Samples.dng(DATE)};
        String[] types = {"GIF", "PNG", "MP3", "MP3", "MP4", "AMR", "AMR", "WAV", "PDF", "PDF", "RAR", "ZIP", "DOCX",
            "XLSX", "PPTX", "ODT", "EPUB", "APK", "DOC", "DOC", "XLS", "PPT", "TIF", "TIF", "CR2", "DNG"};
        // Slots left null expect no title; only the two MP3s and two PDFs carry one.
        String[] titles = new String[files.length];
        titles[2] = "Ann - One";
        titles[3] = "Bob - Two";
        titles[8] = "Linear doc";
        titles[9] = "Plain doc";
        long date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(DATE).getTime();
        File image = tmp.newFile("disk.img");
        // The offsets come back in the same order as files, so index i of offsets, files and types
        // all describe the same entry.
        long[] offsets = Samples.image(image, 2, files);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++)
            expected.add(types[i] + "@" + offsets[i] + ":" + files[i].length + " " + titles[i] + " " + (i >= 22 ? date : 0));

        Screens.openResults(image.getPath(), null);

        assertTrue(AppCore.getInstance().isCompleted());
        assertEquals(expected, found(AppCore.getInstance().getFilteredFiles()));
    }

    // Refusals: an MP4 without moov is not found; a file cut short at the device's end still lets the scan end.
    @Test
    public void fullScanRefusesBrokenAndEndsOnTruncatedFiles() throws Exception {
        File image = tmp.newFile("moov.img");
        Samples.image(image, 2, Samples.mp4WithoutMoov());
        // Starts the scan directly rather than through the results screen, then asserts that
        // waitFor saw scanning stop instead of giving up.
        AppCore.getInstance().startScan(image.getPath(), null);
        assertTrue(Screens.waitFor(() -> !AppCore.getInstance().isScanning()));
        // An MP4 sample lacking its moov box must yield no file at all, not a zero-sized or
        // partial one.
        assertEquals(Arrays.asList(), found(AppCore.getInstance().getAllFiles()));

        for (byte[] whole : Arrays.asList(Samples.png(), Samples.zip(), Samples.wav(), Samples.tiffLittleEndian(DATE))) {
            // Keeps the first half of each sample, with integer division, so a 101-byte file keeps
            // 50 bytes. The image then holds only that truncated file, with nothing after it.
            byte[] cut = Arrays.copyOf(whole, whole.length / 2);
            Files.write(image.toPath(), cut);
            AppCore.getInstance().startScan(image.getPath(), null);
            assertTrue(Screens.waitFor(() -> !AppCore.getInstance().isScanning()));
            // Only completion is asserted here; what the scan reports for the cut file is not
            // checked.
            assertTrue(AppCore.getInstance().isCompleted());
        }
    }
}
