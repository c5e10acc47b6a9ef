/*
 * Opens a one-button dialog with the basic-scan title and text. OK has a null listener, so
 * pressing it only closes the dialog.
 */
package com.dorvivio.diskdiggerpro;

import android.app.AlertDialog;
import android.view.View;

import com.asda.fger.R;

/**
 * Explains what the basic scan does.
 */
class SimpleInfoClickListener implements View.OnClickListener {
	
	final DiskDiggerActivity activity;
	
	SimpleInfoClickListener(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(View view)
	{
		// The activity is the builder's context, so the dialog belongs to the start screen.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_simple_info_title)
				.setMessage(R.string.str_simple_info_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
}
