package com.dorvivio.diskdiggerpro;

import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Options dialog: the minimum date and its button are enabled only while its box is checked;
 * the filter flag itself is stored by SettingsOkListener.
 */
class MinDateCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final DigDeeperActivity activity;
	final TextView text;
	final Button button;
	
	MinDateCheckListener(DigDeeperActivity activity, TextView text, Button button) {
		this.activity = activity;
		this.text = text;
		this.button = button;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the enabled state changes; the date shown and the filter's stored date stay as they
		// are.
		text.setEnabled(isChecked);
		button.setEnabled(isChecked);
	}

}
