package com.dorvivio.diskdiggerpro;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

/**
 * Starts the basic scan: the results screen with no device and external storage as the folder
 * to look through.
 */
class ScanNoRootClickListener implements View.OnClickListener {
	
	final DiskDiggerActivity activity;
	
	ScanNoRootClickListener(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(View view)
	{
		Intent intent = new Intent(activity, DigDeeperActivity.class);
		// The cast picks the String overload, so "device" is present with a null value.
		intent.putExtra("device", (String)null);
		// The absolute path of the external storage root.
		intent.putExtra("mount", Environment.getExternalStorageDirectory().getAbsolutePath());
		activity.startActivity(intent);
	}
}
