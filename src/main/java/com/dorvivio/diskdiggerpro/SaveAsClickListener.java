package com.dorvivio.diskdiggerpro;

import android.view.View;

/**
 * The Recover button in the toolbar opens the recover dialog.
 */
class SaveAsClickListener implements View.OnClickListener {
	
	final DigDeeperActivity activity;
	
	SaveAsClickListener(DigDeeperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Any click opens the dialog; the view is not looked at.
		activity.showRecoverDialog();
	}

}
