/*
 * Robolectric tests of the start screen: the device list against the readable nodes of
 * /proc/partitions, the basic-scan and device-row intents, a settings change that drops PNG from a
 * scan, and the info dialogs. The device-row test drives a DeviceScanThread over fake partition
 * and mount files. AppCore's detectors are shared by every test, so tearDown restores them, and
 * Screens is reset after each test.
 */
package com.dorvivio.diskdiggerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    /**
     * Holds the fake partitions and mounts files and the disk image; JUnit deletes them after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // A detector switched off by settingsTurnOffAFileType would otherwise stay off for later
        // tests, because AppCore is a single shared instance.
        for (FileTypeBase detector : AppCore.getInstance().getDetectors())
            detector.setEnabled(true);
        Screens.reset();
    }

    /**
     * Grants storage before the activity is built, then waits for scanStarted to read false;
     * assertTrue fails the test if waitFor reports false.
     */
    private static DiskDiggerActivity start() {
        Screens.grantStorage();
        DiskDiggerActivity activity = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
        assertTrue(Screens.waitFor(() -> !activity.scanStarted));
        return activity;
    }

    /**
     * Depth-first walk that appends each CheckBox to out in child order. It does not look inside a
     * CheckBox, and it returns out so the call can be nested.
     */
    private static List<CheckBox> checkBoxes(View v, List<CheckBox> out) {
        if (v instanceof CheckBox)
            out.add((CheckBox) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                checkBoxes(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    // The readable devices of /proc/partitions, or the not-rooted view whose button starts the basic scan.
    @Test
    public void startListsReadableDevicesOrOffersBasicScan() throws Exception {
        // Works out the expected rows independently: a partition counts only if its node opens for
        // reading in this process.
        List<String> readable = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/partitions"))) {
            // Skips the header line.
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                // Skips blank lines and short lines.
                if (parts.length < 4)
                    continue;
                // Prefers /dev/block/name and falls back to /dev/name when that does not exist.
                String node = new File("/dev/block/" + parts[3]).exists() ? "/dev/block/" + parts[3] : "/dev/" + parts[3];
                try (RandomAccessFile f = new RandomAccessFile(node, "r")) {
                    readable.add(node);
                } catch (Exception notReadable) {
                }
            }
        }
        DiskDiggerActivity activity = start();
        ViewGroup list = activity.findViewById(R.id.lstDevices);
        // Row i must start with the i-th readable node, so both the order and the count are
        // checked.
        assertEquals(readable.size(), list.getChildCount());
        for (int i = 0; i < readable.size(); i++)
            assertTrue(Screens.texts(list.getChildAt(i)).startsWith(readable.get(i)));
        // The not-rooted view and its link are visible only when no device could be read.
        int expected = readable.isEmpty() ? View.VISIBLE : View.INVISIBLE;
        assertEquals(expected, activity.findViewById(R.id.viewNotRooted).getVisibility());
        assertEquals(expected, activity.findViewById(R.id.txtWhatIsRooted).getVisibility());
        if (readable.isEmpty())
            assertTrue(activity.findViewById(R.id.btnScanNoRoot).isShown());

        // The basic-scan intent is checked in both cases: a null device extra, and external
        // storage as the mount.
        activity.findViewById(R.id.btnScanNoRoot).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DigDeeperActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("device"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), intent.getStringExtra("mount"));
    }

    // A readable device becomes a row with its mount point and size; a tap opens it for the full scan.
    @Test
    public void deviceRowOpensFullScanOfThatDevice() throws Exception {
        DiskDiggerActivity activity = start();
        // Drops the devices found by start() under the list's own lock, then clears the rows, so
        // only the fake entry can appear.
        synchronized (activity.devices) {
            activity.devices.clear();
        }
        activity.clearDeviceList();
        File partitions = tmp.newFile("partitions");
        // The header line, a blank line and a single entry named zero with 0 blocks; the mounts
        // file puts /dev/zero on /mnt/z.
        Files.write(partitions.toPath(), "major minor  #blocks  name\n\n   1        5          0 zero\n".getBytes());
        File mounts = tmp.newFile("mounts");
        Files.write(mounts.toPath(), "/dev/zero /mnt/z ext4 ro 0 0\n".getBytes());
        DeviceScanThread thread = new DeviceScanThread(activity);
        // Both paths are set before start(), so the thread reads the fake files.
        thread.partitionsPath = partitions.getPath();
        thread.mountsPath = mounts.getPath();
        thread.start();
        ViewGroup list = activity.findViewById(R.id.lstDevices);
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 0));
        thread.join();
        Screens.waitFor(() -> true);
        // Exactly one row, because neither the header nor the blank line adds a device.
        assertEquals(1, list.getChildCount());
        // The label is the node with its mount point in parentheses, then the size: 0 blocks give
        // 0 bytes, shown as "0 B".
        assertEquals("/dev/zero (/mnt/z), 0 B", ((TextView) list.getChildAt(0).findViewById(R.id.txtDevListItem)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtScanDevice).getVisibility());
        assertEquals(activity.getString(R.string.str_devices_found), ((TextView) activity.findViewById(R.id.txtScanDevice)).getText().toString());

        // Tapping the row starts the results screen with this device and its mount point as
        // extras.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DigDeeperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/dev/zero", intent.getStringExtra("device"));
        assertEquals("/mnt/z", intent.getStringExtra("mount"));
    }

    // Unchecking PNG in the settings leaves PNGs out of the next scan.
    @Test
    public void settingsTurnOffAFileType() throws Exception {
        DiskDiggerActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        AlertDialog dialog = Screens.lastDialog();
        List<CheckBox> boxes = checkBoxes(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The settings dialog has one checkbox for each detector.
        assertEquals(AppCore.getInstance().getDetectors().size(), boxes.size());
        // Finds the PNG box by its label; it starts checked, one click clears it, and OK stores
        // the change.
        CheckBox png = boxes.stream().filter(b -> b.getText().toString().contains("PNG")).findFirst().get();
        assertTrue(png.isChecked());
        png.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File image = tmp.newFile("disk.img");
        // The image holds a PNG and a GIF, so with PNG turned off the scan must find only the GIF.
        Samples.image(image, 2, Samples.png(), Samples.gif());
        Screens.openResults(image.getPath(), null);
        List<String> found = new ArrayList<>();
        for (RecoveredFile f : AppCore.getInstance().getAllFiles())
            found.add(f.getFileType().getName());
        assertEquals(List.of("GIF"), found);
    }

    // About, License (menu and link), root info and basic-scan info each show their text.
    @Test
    public void infoDialogsShowTheirTexts() {
        DiskDiggerActivity activity = start();
        // Each case pairs an action with the string resource that its dialog must show as the
        // message.
        Object[][] cases = {
                {(Runnable) () -> shadowOf(activity).clickMenuItem(R.id.menu_about), R.string.str_about_text},
                {(Runnable) () -> shadowOf(activity).clickMenuItem(R.id.menu_license), R.string.str_license_text},
                {(Runnable) () -> activity.findViewById(R.id.txtReadLicense).performClick(), R.string.str_license_text},
                {(Runnable) () -> activity.findViewById(R.id.txtWhatIsRooted).performClick(), R.string.str_root_info_text},
                {(Runnable) () -> activity.findViewById(R.id.txtSimpleWhatsThis).performClick(), R.string.str_simple_info_text},
        };
        for (Object[] c : cases) {
            ((Runnable) c[0]).run();
            AlertDialog dialog = Screens.lastDialog();
            assertTrue(dialog.isShowing());
            // android.R.id.message is the standard message view of an AlertDialog.
            TextView message = dialog.findViewById(android.R.id.message);
            assertEquals(activity.getString((Integer) c[1]), message.getText().toString());
            // Closes the dialog and waits until it is gone, so the next case starts with no dialog
            // open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Screens.waitFor(() -> !dialog.isShowing()));
        }
    }
}
