package com.dorvivio.diskdiggerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import external.store.AppStore;

/** What the tests and the launcher share: the host's part of starting screens and waiting on them. */
final class Screens {

    /** The results screen last opened, destroyed by reset() so its threads stop. */
    private static ActivityController<DigDeeperActivity> opened;

    private Screens() {
    }

    /** Grants the storage permissions, as the user does when the app asks. */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds; false after 60 s without it. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs the UI callbacks the scan threads posted. Without this, state updated on the
            // main thread would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // Gives the scan threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the results screen as a device row (or the basic-scan button) does and waits for the scan. */
    static DigDeeperActivity openResults(String device, String mount) {
        // Granted before setup so the scan starts as the screen is created.
        grantStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigDeeperActivity.class);
        intent.putExtra("device", device);
        intent.putExtra("mount", mount);
        opened = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup();
        DigDeeperActivity activity = opened.get();
        // Returns after 60 s even if the scan never ends, as waitFor gives up then.
        waitFor(() -> !AppCore.getInstance().isScanning());
        // One more looper pass applies the UI updates posted as the scan ended, such as the
        // files-found count.
        waitFor(() -> true);
        return activity;
    }

    /** Leaves no scan, files, filter or purchase behind for the next test. */
    static void reset() {
        // Destroying the screen stops its threads before the next test starts.
        if (opened != null)
            opened.destroy();
        opened = null;
        AppCore core = AppCore.getInstance();
        core.stopScan();
        core.minSizeEnabled = core.minDateEnabled = core.maxDateEnabled = false;
        AppStore.markPurchased(false);
        ShadowDialog.reset();
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The visible texts under a view, joined with " | ". */
    static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                String t = texts(child);
                // Only visible children count. A child's own hidden descendants are already
                // dropped inside the recursive call.
                if (t.length() > 0 && child.getVisibility() == View.VISIBLE)
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        return sb.toString();
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs the decor view laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
