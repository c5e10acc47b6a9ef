package com.dorvivio.diskdiggerpro;

import android.content.DialogInterface;

/**
 * The exit confirmation: yes stops and clears the scan and closes the screen, no keeps it.
 */
class ExitDialogListener implements DialogInterface.OnClickListener {
	
	final DigDeeperActivity activity;
	
	ExitDialogListener(DigDeeperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// stopScan waits for the scan thread and clears the results before the screen closes;
			// the UI thread blocks until then.
			AppCore.getInstance().stopScan();
			activity.finish();
		} else {
			dialog.dismiss();
		}
	}

}
