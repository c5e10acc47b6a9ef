package com.dorvivio.diskdiggerpro;

import android.app.AlertDialog;
import android.view.View;

import com.asda.fger.R;

/**
 * Explains what rooting is and why a full scan needs it.
 */
class RootInfoClickListener implements View.OnClickListener {
	
	final DiskDiggerActivity activity;
	
	RootInfoClickListener(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(View view)
	{
		// A null listener on OK just closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.str_root_info_title)
				.setMessage(R.string.str_root_info_text)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}
}
