package com.dorvivio.diskdiggerpro;

/**
 * On the UI thread: shows the scan's progress, and refreshes the status line, the count and the
 * menu when the scan's state changed.
 */
class ProgressRunnable implements Runnable {
	
	final DigDeeperActivity activity;
	final int progress;
	final boolean stateChanged;
	
	ProgressRunnable(DigDeeperActivity activity, int progress, boolean stateChanged) {
		this.activity = activity;
		this.progress = progress;
		this.stateChanged = stateChanged;
	}

	@Override
	public void run() {
		// Posted from a worker thread, it may run after the activity is destroyed; its views are
		// then left alone.
		if (activity.isDestroyed())
			return;
		activity.mainProgress.setProgress(progress);
		if (stateChanged)
			activity.updateStatus();
	}

}
