package com.dorvivio.diskdiggerpro;

/**
 * Starts the first device scan once the screen's layout is attached.
 */
class InitialScanRunnable implements Runnable {
	
	final DiskDiggerActivity activity;
	
	InitialScanRunnable(DiskDiggerActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// Calls startScan with no check of whether a scan already runs.
		activity.startScan();
	}
}
