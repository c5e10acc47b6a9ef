package com.dorvivio.diskdiggerpro;

import android.widget.Toast;

/**
 * A scan message, handled on the UI thread: a file found rebuilds the shown list, the end
 * refreshes the status, a status line is shown as is, and a message as a toast.
 */
class ScanMessageRunnable implements Runnable {
	
	final DigDeeperActivity activity;
	final int msgtype;
	final String message;
	
	ScanMessageRunnable(DigDeeperActivity activity, int msgtype, String message) {
		this.activity = activity;
		this.msgtype = msgtype;
		this.message = message;
	}

	@Override
	public void run() {
		// Message types other than these four are ignored.
		switch (msgtype) {
			case AppCore.MSG_FILE_FOUND:
				// Each found file rebuilds the whole filtered list.
				activity.applyFilters();
				break;
			case AppCore.MSG_SCAN_END:
				activity.updateStatus();
				break;
			case AppCore.MSG_STATUS:
				activity.progressText.setText(message);
				break;
			case AppCore.MSG_TOAST:
				// A toast without text is skipped.
				if (message != null)
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				break;
		}
	}

}
