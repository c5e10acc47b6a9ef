package com.dorvivio.diskdiggerpro;

import android.app.AlertDialog;
import android.view.View;

import com.dorvivio.diskdiggerpro.export.SendToHelper;

/**
 * A choice of the recover dialog: send the selected files to another app.
 */
class SendRecoverListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final AlertDialog dialog;
	
	SendRecoverListener(DigDeeperActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The recover dialog is closed first; null sends the selected files rather than one file.
		dialog.dismiss();
		SendToHelper.shareFiles(activity, null);
	}

}
