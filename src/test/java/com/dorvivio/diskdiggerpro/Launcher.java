package com.dorvivio.diskdiggerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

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
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String device = System.getProperty("device");
		if (device == null || device.isEmpty())
			showDevices();
		else
			showScan(device);
	}

	private void showDevices() throws Exception {
		DiskDiggerActivity activity = Robolectric.buildActivity(DiskDiggerActivity.class).setup().get();
		idleUntil(activity, false);
		System.out.println("Screen: " + activity.scanStatusText.getText());
		if (activity.notRootedView.getVisibility() == View.VISIBLE)
			System.out.println("Not rooted: the basic scan button is shown.");
		ViewGroup list = (ViewGroup) activity.findViewById(com.asda.fger.R.id.lstDevices);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Device: " + texts(list.getChildAt(i)));
		screenshot(activity, "target/screen-devices.png");
	}

	private void showScan(String device) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigDeeperActivity.class);
		intent.putExtra("device", device);
		intent.putExtra("mount", (String) null);
		DigDeeperActivity activity = Robolectric.buildActivity(DigDeeperActivity.class, intent).setup().get();
		idleUntil(activity, true);
		for (Object o : AppCore.getInstance().getAllFiles()) {
			RecoveredFile f = (RecoveredFile) o;
			System.out.println("Found: " + f.getFileType().getExtension() + " at " + f.getOffset() + ", " + f.getSize() + " bytes" + (f.getTitle() != null ? ", " + f.getTitle() : ""));
		}
		System.out.println("Screen: " + texts(activity.findViewById(com.asda.fger.R.id.txtFilesFound)) + " / " + activity.progressText.getText());
		screenshot(activity, "target/screen-scan.png");
	}

	/** Runs the main looper until the device scan (or, for the results screen, the file scan) is over. */
	private static void idleUntil(Activity activity, boolean fileScan) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean done = fileScan ? !AppCore.getInstance().isScanning() : !((DiskDiggerActivity) activity).scanStarted;
			if (done)
				break;
			Thread.sleep(50);
		}
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0 && ((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
					sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		return sb.toString();
	}

	private static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + path);
	}
}
