package com.dorvivio.diskdiggerpro;

import android.os.Bundle;

/**
 * Receives the scan engine's messages: a Bundle with an int "msgtype" (AppCore.MSG_*) and a
 * String "message". Called on the thread that sends them, usually a worker thread.
 */
public interface ScanListener {
	/**
	 * Implementations must move UI work to the UI thread themselves.
	 */
	void onScanMessage(Bundle bundle);
}
