package com.dorvivio.diskdiggerpro;

import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Options dialog: the minimum size can be edited only while its box is checked.
 */
class MinSizeCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final DigDeeperActivity activity;
	final EditText text;
	
	MinSizeCheckListener(DigDeeperActivity activity, EditText text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The typed size is kept while disabled; SettingsOkListener parses it whether or not the
		// box is checked.
		text.setEnabled(isChecked);
	}

}
