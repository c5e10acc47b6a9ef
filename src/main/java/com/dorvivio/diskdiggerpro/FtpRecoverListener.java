package com.dorvivio.diskdiggerpro;

import android.app.AlertDialog;
import android.view.View;

import com.dorvivio.diskdiggerpro.export.FtpUploadDialog;

/**
 * A choice of the recover dialog: upload the selected files to an FTP server.
 */
class FtpRecoverListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	final AlertDialog dialog;
	
	FtpRecoverListener(DigDeeperActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The recover dialog is closed before the upload dialog opens; null uploads the selected
		// files rather than one file.
		dialog.dismiss();
		FtpUploadDialog.uploadFiles(activity, null);
	}

}
