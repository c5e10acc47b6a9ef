package com.dorvivio.diskdiggerpro;

import android.view.View;

import com.dorvivio.diskdiggerpro.export.SendToHelper;

/**
 * A choice of the recover dialog: send the selected files to another app.
 */
class SendRecoverListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final android.support.v7.a.s dialog;
	
	SendRecoverListener(DigDeeperActivity activity, android.support.v7.a.s dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		SendToHelper.shareFiles(activity, null);
	}

}
