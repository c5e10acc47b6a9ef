/*
 * Passes the start screen to AppActions.showLicense when the tapped view's click arrives, so the
 * licence is shown from there.
 */
package com.dorvivio.diskdiggerpro;

import android.view.View;

/**
 * Shows the licence.
 */
class LicenseClickListener implements View.OnClickListener {
	
	final DiskDiggerActivity activity;
	
	LicenseClickListener(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(View view)
	{
		AppActions.showLicense(activity);
	}
}
