package com.dorvivio.diskdiggerpro;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the phone would, doing the host's part only: Robolectric creates the
 * application and the device screen, the storage permission is granted as a user would, and the
 * main looper runs until the device scan is done. Prints what the screen shows and saves a
 * screenshot under target/. With -Ddevice=&lt;image file&gt; it opens the results screen on that
 * file, as a tap on a device row does, and prints the files the scan finds.
 * Run by the README's start commands; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // A missing or empty device property shows the device screen; anything else is used as the
        // image path.
        String device = System.getProperty("device");
        if (device == null || device.isEmpty()) {
            Screens.grantStorage();
            DiskDiggerActivity activity = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
            // The wait's result is not checked here; the screen is printed whatever state it
            // reached.
            Screens.waitFor(() -> !activity.scanStarted);
            System.out.println("Screen: " + Screens.texts(activity.getWindow().getDecorView()));
            Screens.screenshot(activity, "target/screen-devices.png");
        } else {
            // A null mount, as in the tests that open an image file.
            DigDeeperActivity activity = Screens.openResults(device, null);
            for (RecoveredFile f : AppCore.getInstance().getAllFiles())
                System.out.println("Found: " + f.getFileType().getName() + " at " + f.getOffset() + ", "
                        + f.getSize() + " bytes" + (f.getTitle() != null ? ", " + f.getTitle() : ""));
            System.out.println("Screen: " + Screens.texts(activity.getWindow().getDecorView()));
            Screens.screenshot(activity, "target/screen-scan.png");
        }
    }
}
