package com.dorvivio.diskdiggerpro;

import android.view.View;

import com.dorvivio.diskdiggerpro.export.LocalSaveDialog;

/**
 * A choice of the recover dialog: save the selected files to a folder on the device.
 */
class LocalRecoverListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final android.support.v7.a.s dialog;
	
	LocalRecoverListener(DigDeeperActivity activity, android.support.v7.a.s dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		LocalSaveDialog.showSaveDialog(activity, null);
	}

}
