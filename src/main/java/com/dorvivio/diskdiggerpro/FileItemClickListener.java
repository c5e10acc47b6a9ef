package com.dorvivio.diskdiggerpro;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a row of the results opens that file's preview.
 */
class FileItemClickListener implements AdapterView.OnItemClickListener {
	
	final DigDeeperActivity activity;
	
	FileItemClickListener(DigDeeperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The item comes from the adapter's filtered list.
		Object item = parent.getItemAtPosition(position);
		if (item != null)
			activity.showPreview((RecoveredFile) item);
	}

}
