package com.dorvivio.diskdiggerpro;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorvivio.diskdiggerpro.disk.DiskReader;
import com.dorvivio.diskdiggerpro.filetypes.AmrFileType;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;
import com.dorvivio.diskdiggerpro.filetypes.GifFileType;
import com.dorvivio.diskdiggerpro.filetypes.JpegFileType;
import com.dorvivio.diskdiggerpro.filetypes.EmbeddedJpegFileType;
import com.dorvivio.diskdiggerpro.filetypes.Mp3FileType;
import com.dorvivio.diskdiggerpro.filetypes.Mp4Detector;
import com.dorvivio.diskdiggerpro.filetypes.OfficeFileType;
import com.dorvivio.diskdiggerpro.filetypes.PdfDetector;
import com.dorvivio.diskdiggerpro.filetypes.PngDetector;
import com.dorvivio.diskdiggerpro.filetypes.RarDetector;
import com.dorvivio.diskdiggerpro.filetypes.TiffFileType;
import com.dorvivio.diskdiggerpro.filetypes.WavDetector;
import com.dorvivio.diskdiggerpro.filetypes.ZipFamilyFileType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import external.store.AppStore;

/**
 * The scan engine: the one instance the application creates. Holds the detectors, the running
 * scan (its thread, reader and state), the files found and the filter settings, and outlives the
 * screens. Messages go to the current listener as Bundles ("msgtype", "message").
 */
public class AppCore {

	/**
	 * Values of the "msgtype" field in the Bundles sent to the listener.
	 */
	public static final int MSG_FILE_FOUND = 1;
	public static final int MSG_SCAN_END = 2;
	public static final int MSG_TOAST = 3;
	public static final int MSG_DEVICES_READY = 4;
	public static final int MSG_NOT_ROOTED = 5;
	public static final int MSG_STATUS = 6;

	private static final String tag = "AppCore";

	private static AppCore instance = null;

	private Application application;

	/**
	 * Device-scan detectors, in the order they are asked; the JPEG pair is kept apart for the
	 * basic scan.
	 */
	private final List<FileTypeBase> detectors = new ArrayList<FileTypeBase>();
	private final JpegFileType jpegFileType = new JpegFileType();
	private final EmbeddedJpegFileType embeddedJpegFileType = new EmbeddedJpegFileType();

	/**
	 * Everything found; also the lock for both lists.
	 */
	private final List<RecoveredFile> allFiles = new ArrayList<RecoveredFile>();
	private final List<RecoveredFile> filteredFiles = new ArrayList<RecoveredFile>();

	private volatile CoreScanThread scanThread = null;
	private volatile boolean paused = false;
	private volatile float progress = 0.0F;
	private volatile ScanListener listener = null;

	public boolean minSizeEnabled = false;
	public long minFileSize = 0;
	public boolean minDateEnabled = false;
	public boolean maxDateEnabled = false;
	private long minDate;
	private long maxDate;

	private AppCore()
	{
		// The device scan asks detectors in this order at each sector, and the first one to yield
		// a file with a size above zero wins that sector.
		detectors.add(new GifFileType());
		detectors.add(new PngDetector());
		detectors.add(new Mp3FileType());
		detectors.add(new Mp4Detector());
		detectors.add(new AmrFileType());
		detectors.add(new WavDetector());
		detectors.add(new PdfDetector());
		detectors.add(new RarDetector());
		detectors.add(new ZipFamilyFileType());
		detectors.add(new OfficeFileType());
		detectors.add(new TiffFileType());

		// The date pickers start at the end of today and one month before it.
		Calendar calendar = Calendar.getInstance();
		// The maximum is the last millisecond of today, so files from all of today pass the
		// filter.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		maxDate = calendar.getTimeInMillis();
		// Calendar.add clamps the day, e.g. March 31 minus one month gives the last day of
		// February.
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		minDate = calendar.getTimeInMillis();
	}

	/**
	 * Synchronized so that callers racing here still create only one instance.
	 */
	public static synchronized void initialize()
	{
		if (instance == null)
			instance = new AppCore();
	}

	public static AppCore getInstance()
	{
		if (instance == null)
			initialize();
		return instance;
	}

	public void attach(Application application)
	{
		this.application = application;
	}

	public Application getApplication()
	{
		return application;
	}

	public List<FileTypeBase> getDetectors()
	{
		return detectors;
	}

	/**
	 * Starts a scan on its own thread: of the device (node or image file) when one is given,
	 * otherwise of the files under mount. Any previous scan is stopped and its results cleared.
	 */
	public synchronized void startScan(String device, String mount)
	{
		// stopScan locks the same monitor; the lock is reentrant, so this call does not block.
		if (scanThread != null)
			stopScan();

		// Reset before the thread starts, so screens polling getProgress() and isPaused() never
		// see the old scan's values.
		progress = 0.0F;
		paused = false;
		scanThread = new CoreScanThread(this, device, mount, jpegFileType, embeddedJpegFileType);
		scanThread.start();
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public boolean isScanning()
	{
		// The volatile field is read once, so the null check and the use see the same thread.
		CoreScanThread thread = scanThread;
		return thread != null && thread.running;
	}

	public boolean isCompleted()
	{
		CoreScanThread thread = scanThread;
		return thread != null && thread.completed;
	}

	/**
	 * Stores the progress (0..1); notify sends nothing, the screens poll getProgress().
	 */
	public void setProgress(float fraction, boolean notify)
	{
		progress = fraction;
	}

	public float getProgress()
	{
		return progress;
	}

	/**
	 * Stops the running scan, waits for its thread, closes its reader and clears the files, the
	 * state and the progress, so the next scan starts afresh.
	 */
	public synchronized void stopScan()
	{
		CoreScanThread thread = scanThread;
		if (thread != null)
		{
			// The thread is joined before the reader closes, so the reader is never closed under a
			// running scan.
			thread.requestStop();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				// The interrupt flag is restored; the reader is still closed and the results
				// cleared.
				Thread.currentThread().interrupt();
			}

			DiskReader reader = thread.reader;
			if (reader != null)
			{
				try {
					// Same lock the scan thread holds around each seek and read.
					synchronized (reader)
					{
						reader.close();
					}
				} catch (Exception ex) {
					logException(ex);
				}
			}
		}

		// From here isScanning() and isCompleted() answer false.
		scanThread = null;

		// allFiles is the lock for both lists.
		synchronized (allFiles)
		{
			allFiles.clear();
			filteredFiles.clear();
		}

		paused = false;
		progress = 0.0F;
	}

	public List<RecoveredFile> getAllFiles()
	{
		return allFiles;
	}

	public List<RecoveredFile> getFilteredFiles()
	{
		return filteredFiles;
	}

	public long getMinDate()
	{
		return minDate;
	}

	public long getMaxDate()
	{
		return maxDate;
	}

	public void setMinDate(long minDate)
	{
		this.minDate = minDate;
	}

	public void setMaxDate(long maxDate)
	{
		this.maxDate = maxDate;
	}

	/**
	 * The reader of the current (or finished) device scan; null for a basic scan or none.
	 */
	public DiskReader getDiskReader()
	{
		CoreScanThread thread = scanThread;
		return thread != null ? thread.reader : null;
	}

	public void setListener(ScanListener listener)
	{
		this.listener = listener;
	}

	public ScanListener getListener()
	{
		return listener;
	}

	public void setStatus(int type, String text)
	{
		// Copied once, since the listener may change between the check and the call; the call runs
		// on the caller's thread, often the scan thread.
		ScanListener l = listener;
		if (l != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("msgtype", type);
			bundle.putString("message", text);
			l.onScanMessage(bundle);
		}
	}

	/**
	 * Sends a MSG_TOAST; the toast is always short, so longToast is not passed on.
	 */
	public void showMessage(String text, boolean longToast)
	{
		setStatus(MSG_TOAST, text);
	}

	/**
	 * The runnable always runs on the UI thread, whatever thread posts it.
	 */
	public void postToUi(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public boolean isPro()
	{
		return AppStore.isPurchased();
	}

	public static void logError(Throwable ex)
	{
		Log.e(tag, "Error: " + ex, ex);
	}

	public static void logException(Throwable ex)
	{
		Log.e(tag, "Exception: " + ex, ex);
	}
}
