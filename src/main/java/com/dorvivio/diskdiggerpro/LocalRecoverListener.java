package com.dorvivio.diskdiggerpro;

import android.app.AlertDialog;
import android.view.View;

import com.dorvivio.diskdiggerpro.export.LocalSaveDialog;

/**
 * A choice of the recover dialog: save the selected files to a folder on the device.
 */
class LocalRecoverListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final AlertDialog dialog;
	
	LocalRecoverListener(DigDeeperActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The recover dialog is closed first; null saves the selected files rather than a single
		// file.
		dialog.dismiss();
		LocalSaveDialog.showSaveDialog(activity, null);
	}

}
