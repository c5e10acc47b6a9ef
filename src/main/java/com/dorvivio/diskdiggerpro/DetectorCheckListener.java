package com.dorvivio.diskdiggerpro;

import android.widget.CompoundButton;

import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

/**
 * Settings checkbox of one detector: turns it on or off for the next scan.
 */
class DetectorCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final FileTypeBase detector;
	
	DetectorCheckListener(FileTypeBase detector)
	{
		this.detector = detector;
	}
	
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		// The device scan checks isEnabled for every sector.
		detector.setEnabled(isChecked);
	}
}
