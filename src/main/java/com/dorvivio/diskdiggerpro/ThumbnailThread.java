package com.dorvivio.diskdiggerpro;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;

/**
 * Makes the thumbnails of the rows off the UI thread: each image view waiting in the activity's
 * itemMap gets its file's thumbnail from the file's detector, set on the UI thread.
 */
class ThumbnailThread extends Thread {
	
	final DigDeeperActivity activity;
	
	/**
	 * Volatile, so a stop set on another thread is seen by this loop.
	 */
	private volatile boolean stopRequested = false;
	
	ThumbnailThread(DigDeeperActivity activity) {
		this.activity = activity;
	}
	
	void requestStop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			boolean worked = false;
			try {
				// Any exception in a pass, the iterator's included, is logged below and the next
				// pass starts over.
				Iterator it = activity.itemMap.entrySet().iterator();
				while (it.hasNext() && !stopRequested) {
					Map.Entry entry = (Map.Entry) it.next();
					ImageView view = (ImageView) entry.getKey();
					RecoveredFile file = (RecoveredFile) entry.getValue();
					
					Bitmap bmp = null;
					try {
						bmp = file.getFileType().getOwner().getThumbnail(AppCore.getInstance().getDiskReader(), file);
					} catch (Exception e) {
						AppCore.logException(e);
					} catch (OutOfMemoryError e) {
						AppCore.logException(e);
					}
					
					// Removed only if the view still waits for this file; a view bound to another
					// file meanwhile stays queued for that one.
					activity.itemMap.remove(view, file);
					// Set even when no bitmap came, so the thread sleeps only after a pass over an
					// empty map.
					worked = true;
					
					if (bmp != null)
						activity.runOnUiThread(new SetThumbnailRunnable(view, file, bmp));
				}
			} catch (Exception e) {
				AppCore.logException(e);
			}
			
			// Sleeps 100 ms only after an idle pass, so queued views are worked without pause.
			if (!worked) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
