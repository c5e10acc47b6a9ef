package com.dorvivio.diskdiggerpro;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * OK of the options dialog: stores the size and date filters, the view mode and the thumbnail
 * size, then shows the files again with them.
 */
class SettingsOkListener implements DialogInterface.OnClickListener {
	
	final DigDeeperActivity activity;
	final CheckBox cbMinFileSize;
	final EditText txtMinFileSize;
	final CheckBox cbMinDate;
	final CheckBox cbMaxDate;
	final RadioButton rbResultsGrid;
	final RadioButton rbThumbSizeLarge;
	final RadioButton rbThumbSizeMedium;
	
	SettingsOkListener(DigDeeperActivity activity, CheckBox cbMinFileSize, EditText txtMinFileSize, CheckBox cbMinDate, CheckBox cbMaxDate, RadioButton rbResultsGrid, RadioButton rbThumbSizeLarge, RadioButton rbThumbSizeMedium) {
		this.activity = activity;
		this.cbMinFileSize = cbMinFileSize;
		this.txtMinFileSize = txtMinFileSize;
		this.cbMinDate = cbMinDate;
		this.cbMaxDate = cbMaxDate;
		this.rbResultsGrid = rbResultsGrid;
		this.rbThumbSizeLarge = rbThumbSizeLarge;
		this.rbThumbSizeMedium = rbThumbSizeMedium;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppCore core = AppCore.getInstance();
		
		// The flag is stored even when the size text is refused.
		core.minSizeEnabled = cbMinFileSize.isChecked();
		// A size that is not a whole number of bytes is refused and the old one kept.
		try {
			long size = Long.parseLong(txtMinFileSize.getText().toString().trim());
			// A negative number parses but is refused too; " 500 " is trimmed and gives 500.
			if (size >= 0)
				core.minFileSize = size;
		} catch (NumberFormatException e) {
		}
		
		// Only the flags are stored; the dates themselves are not read here.
		core.minDateEnabled = cbMinDate.isChecked();
		core.maxDateEnabled = cbMaxDate.isChecked();
		
		activity.viewAsGrid = rbResultsGrid.isChecked();
		// Thumbnail size by choice: large 140, medium 100, otherwise 80.
		if (rbThumbSizeLarge.isChecked())
			activity.thumbnailSize = 140;
		else if (rbThumbSizeMedium.isChecked())
			activity.thumbnailSize = 100;
		else
			activity.thumbnailSize = 80;
		
		// The view mode is updated first, then the files are filtered and shown again.
		activity.updateViewMode();
		activity.applyFilters();
	}

}
