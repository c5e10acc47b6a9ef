package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.content.DialogInterface;

import external.store.AppStore;

/**
 * The Pro prompt's "get" button: opens the upgrade's page in the store.
 */
class GetProClickListener implements DialogInterface.OnClickListener {
	
	final Activity activity;
	
	GetProClickListener(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * The button index is not used; every call opens the same store page.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		AppStore.openProductPage(activity);
	}
}
