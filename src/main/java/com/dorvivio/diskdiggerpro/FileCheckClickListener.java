package com.dorvivio.diskdiggerpro;

import android.view.View;
import android.widget.CheckBox;

/**
 * The checkbox of a row: a click stores its new state in the file's selection.
 */
class FileCheckClickListener implements View.OnClickListener {
	
	final RecoveredFile file;
	
	FileCheckClickListener(RecoveredFile file) {
		this.file = file;
	}

	@Override
	public void onClick(View v) {
		// Runs after the click has toggled the box, so isChecked is the new state.
		file.setSelected(((CheckBox) v).isChecked());
	}

}
