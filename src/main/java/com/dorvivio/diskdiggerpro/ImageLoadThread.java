package com.dorvivio.diskdiggerpro;

import android.os.Bundle;

/**
 * Reads the shown file's info (and the shared preview bitmap) through its detector off the UI
 * thread, then hands the result to the fragment on the UI thread.
 */
class ImageLoadThread extends Thread {

	final PreviewFragment fragment;
	final RecoveredFile file;

	ImageLoadThread(PreviewFragment fragment, RecoveredFile file)
	{
		this.fragment = fragment;
		this.file = file;
	}

	@Override
	public void run()
	{
		Bundle bundle;
		try
		{
			bundle = file.getFileType().getOwner().getInfo(AppCore.getInstance().getDiskReader(), file);
			// A detector may return null; an empty Bundle keeps updateInfo from ever getting null.
			if(bundle == null)
				bundle = new Bundle();
		}
		catch(Exception ex)
		{
			// A failure still posts an empty Bundle, so the fragment is always answered.
			ex.printStackTrace();
			bundle = new Bundle();
		}
		// The fragment's views change only on the UI thread.
		fragment.activity.runOnUiThread(new InfoReadyRunnable(this, bundle));
	}
}
