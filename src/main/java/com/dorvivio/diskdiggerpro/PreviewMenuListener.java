/*
 * Maps the preview toolbar's three menu ids to the save, send and upload helpers. Each helper gets
 * the fragment's activity and the one file the fragment shows, where the recover dialog's choices
 * pass null instead.
 */
package com.dorvivio.diskdiggerpro;

import android.view.MenuItem;
import android.widget.Toolbar;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.export.FtpUploadDialog;
import com.dorvivio.diskdiggerpro.export.LocalSaveDialog;
import com.dorvivio.diskdiggerpro.export.SendToHelper;

/**
 * The preview toolbar's menu: save, send or upload the file shown.
 */
class PreviewMenuListener implements Toolbar.OnMenuItemClickListener {

	final PreviewFragment fragment;

	PreviewMenuListener(PreviewFragment fragment)
	{
		this.fragment = fragment;
	}

	public boolean onMenuItemClick(MenuItem item)
	{
		// True tells the toolbar the item was handled; any id not listed returns false, leaving
		// the item unhandled here.
		switch(item.getItemId())
		{
			case R.id.menu_preview_save:
				LocalSaveDialog.showSaveDialog(fragment.activity, fragment.file);
				return true;

			case R.id.menu_preview_send:
				SendToHelper.shareFiles(fragment.activity, fragment.file);
				return true;

			case R.id.menu_preview_upload:
				FtpUploadDialog.uploadFiles(fragment.activity, fragment.file);
				return true;

			default:
				return false;
		}
	}
}
