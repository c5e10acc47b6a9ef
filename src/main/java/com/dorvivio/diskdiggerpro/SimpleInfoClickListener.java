package com.dorvivio.diskdiggerpro;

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
		new android.support.v7.a.t(activity)
				.a(R.string.str_simple_info_title)
				.b(R.string.str_simple_info_text)
				.a(R.string.str_ok, null)
				.c();
	}
}
