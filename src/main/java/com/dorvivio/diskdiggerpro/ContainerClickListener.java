package com.dorvivio.diskdiggerpro;

import android.view.View;

/**
 * A tap on the preview container outside the preview itself hides the preview.
 */
class ContainerClickListener implements View.OnClickListener {

	final PreviewFragment fragment;

	ContainerClickListener(PreviewFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onClick(View v)
	{
		fragment.hideContainer();
	}
}
