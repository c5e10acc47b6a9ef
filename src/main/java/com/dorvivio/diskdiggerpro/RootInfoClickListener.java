package com.dorvivio.diskdiggerpro;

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
		new android.support.v7.a.t(activity)
				.a(R.string.str_root_info_title)
				.b(R.string.str_root_info_text)
				.a(R.string.str_ok, null)
				.c();
	}
}
