package com.dorvivio.diskdiggerpro;

import android.os.Bundle;

/**
 * Runs on the UI thread: shows the info an ImageLoadThread read.
 */
class InfoReadyRunnable implements Runnable {

	final ImageLoadThread thread;
	final Bundle bundle;

	InfoReadyRunnable(ImageLoadThread thread, Bundle bundle)
	{
		this.thread = thread;
		this.bundle = bundle;
	}

	public void run()
	{
		// Runs on the UI thread, where the fragment's views may be changed.
		thread.fragment.updateInfo(bundle);
	}
}
