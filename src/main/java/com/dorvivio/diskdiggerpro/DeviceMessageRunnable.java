/*
 * Applies one AppCore message to the device screen's views; it must run on the UI thread, where
 * view changes are allowed. Both device-ready and not-rooted end the device search: they hide the
 * spinner and clear scanStarted. A status message only replaces the status text, and every other
 * type is ignored.
 */
package com.dorvivio.diskdiggerpro;

import android.view.View;

import com.asda.fger.R;

/**
 * Applies a device-scan message to the device screen on the UI thread.
 */
class DeviceMessageRunnable implements Runnable {
	
	final DiskDiggerActivity activity;
	final int msgtype;
	final String message;
	
	DeviceMessageRunnable(DiskDiggerActivity activity, int msgtype, String message)
	{
		this.activity = activity;
		this.msgtype = msgtype;
		this.message = message;
	}
	
	public void run()
	{
		switch (msgtype)
		{
		case AppCore.MSG_DEVICES_READY:
			activity.populateDeviceList();
			activity.progressBar.setVisibility(View.INVISIBLE);
			activity.scanStatusText.setText(activity.getString(R.string.str_devices_found));
			activity.scanStatusText.setVisibility(View.VISIBLE);
			// Marks the device search as over.
			activity.scanStarted = false;
			break;
			
		case AppCore.MSG_NOT_ROOTED:
			activity.progressBar.setVisibility(View.INVISIBLE);
			activity.scanStatusText.setVisibility(View.GONE);
			activity.notRootedView.setVisibility(View.VISIBLE);
			activity.whatIsRootedText.setVisibility(View.VISIBLE);
			activity.scanStarted = false;
			break;
			
		case AppCore.MSG_STATUS:
			// Only status messages use the message text.
			activity.scanStatusText.setText(message);
			break;
			
		default:
			break;
		}
	}
}
