package com.dorvivio.diskdiggerpro;

/**
 * Keeps the progress bar current while the screen is up: about every 300 ms it reads the scan's
 * progress and state, and posts them to the UI thread when either changed.
 */
class MonitorThread extends Thread {
	
	final DigDeeperActivity activity;
	
	/**
	 * Volatile, so a stop set on another thread is seen by this loop.
	 */
	private volatile boolean stopRequested = false;
	
	private int lastProgress = -1;
	/**
	 * State -1 matches none of 0 to 3, so the first pass always posts, as a state change.
	 */
	private int lastState = -1;
	
	MonitorThread(DigDeeperActivity activity) {
		this.activity = activity;
	}
	
	void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				AppCore core = AppCore.getInstance();
				// Progress in ten-thousandths, as the bar's maximum is 10000.
				int progress = (int) (core.getProgress() * 10000);
				// 3 completed, 2 paused, 1 scanning, 0 idle; completed wins over paused.
				int state = core.isCompleted() ? 3 : core.isPaused() ? 2 : core.isScanning() ? 1 : 0;
				
				if (progress != lastProgress || state != lastState) {
					activity.runOnUiThread(new ProgressRunnable(activity, progress, state != lastState));
					lastProgress = progress;
					lastState = state;
				}
			} catch (Exception e) {
				AppCore.logException(e);
			}
			
			try {
				// An interrupt only cuts the sleep short; the loop ends only through requestStop.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}
	}

}
