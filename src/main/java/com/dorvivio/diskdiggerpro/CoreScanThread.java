package com.dorvivio.diskdiggerpro;

import android.os.Environment;
import android.util.Log;

import com.dorvivio.diskdiggerpro.disk.DiskReader;
import com.dorvivio.diskdiggerpro.filetypes.FileType;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;
import com.dorvivio.diskdiggerpro.filetypes.JpegFileType;
import com.dorvivio.diskdiggerpro.filetypes.EmbeddedJpegFileType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs one scan for AppCore: of a device (every 512-byte sector offered to the enabled
 * detectors) when one is given, otherwise of the files under the mount folder (JPEG signatures
 * in each file). Its state is read by AppCore; a new scan gets a new thread.
 */
class CoreScanThread extends Thread {

	private static final String tag = "CoreScanThread";
	private static final int SECTOR_SIZE = 512;
	/**
	 * 0x10000 is 65536 bytes, i.e. 128 sectors per read.
	 */
	private static final int CHUNK_SIZE = 0x10000;

	final AppCore core;
	final String device;
	final String mount;
	final JpegFileType jpegFileType;
	final EmbeddedJpegFileType embeddedJpegFileType;

	/** The device scan's reader, opened when the scan starts; null for a basic scan. */
	volatile DiskReader reader = null;
	/** True from creation until the scan ends. */
	volatile boolean running = true;
	/** True once the scan ran to its end. */
	volatile boolean completed = false;
	private volatile boolean stopRequested = false;

	CoreScanThread(AppCore core, String device, String mount, JpegFileType jpegFileType, EmbeddedJpegFileType embeddedJpegFileType)
	{
		this.core = core;
		this.device = device;
		this.mount = mount;
		this.jpegFileType = jpegFileType;
		this.embeddedJpegFileType = embeddedJpegFileType;
	}

	void requestStop()
	{
		stopRequested = true;
	}

	public void run()
	{
		// Stays false if the scan throws.
		boolean ranToEnd = false;
		try
		{
			if (device != null)
				ranToEnd = scanDevice();
			else
				ranToEnd = scanFiles();
		}
		catch (Exception ex)
		{
			AppCore.logException(ex);
			core.setStatus(AppCore.MSG_STATUS, "Scan failed: " + ex.getMessage());
		}
		finally
		{
			// Only a scan that ran to its end without a stop request reaches progress 1 and counts
			// as completed.
			if (ranToEnd && !stopRequested)
			{
				core.setProgress(1.0F, false);
				completed = true;
			}
			// Cleared even after an exception, so isScanning() cannot stay true.
			running = false;
		}

		// A stopped scan belongs to a screen that is going away: it gets no end message.
		if (!stopRequested)
			core.setStatus(AppCore.MSG_SCAN_END, "");
	}

	/**
	 * Waits while the scan is paused; answers false when a stop was requested.
	 */
	private boolean waitWhilePaused()
	{
		// Polls every 100 ms; an interrupt ends the wait and is treated like a stop.
		while (core.isPaused() && !stopRequested)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return false;
			}
		}
		return !stopRequested;
	}

	private void addFile(RecoveredFile file)
	{
		List<RecoveredFile> files = core.getAllFiles();
		synchronized (files)
		{
			files.add(file);
		}
		core.setStatus(AppCore.MSG_FILE_FOUND, file.getFileType().getName());
	}

	private boolean scanDevice()
	{
		try
		{
			reader = new DiskReader(device, mount);
		}
		catch (Exception ex)
		{
			AppCore.logException(ex);
			core.showMessage("Could not open " + device + ": " + ex.getMessage(), true);
			core.setStatus(AppCore.MSG_STATUS, "Could not open " + device + ".");
			return false;
		}

		DiskReader disk = reader;
		long size = disk.getSize();
		List<FileTypeBase> detectors = core.getDetectors();

		core.setStatus(AppCore.MSG_STATUS, "Scanning " + disk.getName() + "...");

		byte[] chunk = new byte[CHUNK_SIZE];
		// -1 means no chunk is loaded.
		long chunkStart = -1;
		int chunkLength = 0;
		byte[] header = new byte[SECTOR_SIZE];
		boolean readFailed = false;

		long pos = 0;
		while (pos < size)
		{
			if (!waitWhilePaused())
				return false;

			// E.g. pos at 1 GiB of a 4 GiB device gives 0.25.
			core.setProgress((float)((double)pos / (double)size), false);

			// The last sector may be short, e.g. size 1000 gives a second header of 488 bytes,
			// zero-padded below.
			int headerLength = (int)Math.min(SECTOR_SIZE, size - pos);

			// Sectors are read a chunk at a time; the header is copied out of the chunk.
			if (chunkStart < 0 || pos < chunkStart || pos + headerLength > chunkStart + chunkLength)
			{
				chunkStart = pos;
				chunkLength = (int)Math.min(CHUNK_SIZE, size - pos);
				try
				{
					synchronized (disk)
					{
						disk.seek(chunkStart);
						disk.read(chunk, 0, chunkLength);
					}
				}
				catch (IOException ex)
				{
					// Only the first failure is logged; the sector is skipped and the next one
					// starts a fresh chunk.
					if (!readFailed)
						Log.w(tag, "Read failed at " + Long.toString(pos) + ": " + ex);
					readFailed = true;
					chunkStart = -1;
					pos += SECTOR_SIZE;
					continue;
				}
			}

			System.arraycopy(chunk, (int)(pos - chunkStart), header, 0, headerLength);
			if (headerLength < SECTOR_SIZE)
				Arrays.fill(header, headerLength, SECTOR_SIZE, (byte)0);

			// Without a find, the scan moves on by one sector.
			long next = pos + SECTOR_SIZE;

			for (int i = 0; i < detectors.size(); i++)
			{
				FileTypeBase detector = detectors.get(i);
				if (!detector.isEnabled())
					continue;

				try
				{
					RecoveredFile file = null;
					// Detection and processing seek the shared reader, so they hold the same lock
					// as the chunk reads and stopScan.
					synchronized (disk)
					{
						FileType type = detector.detect(header, disk, pos);
						if (type != null)
						{
							file = new RecoveredFile(type, device, pos);
							type.getOwner().process(disk, file, null);
						}
					}

					// A size of zero means nothing was recovered, so the next detector gets this
					// sector.
					if (file != null && file.getSize() > 0)
					{
						addFile(file);
						// Continue at the first sector boundary at or after the file's end, so
						// its inner parts are not found again.
						long end = pos + file.getSize();
						// E.g. pos 1024 and size 1000 give end 2024, so the scan goes on at 2048.
						next = ((end + SECTOR_SIZE - 1) / SECTOR_SIZE) * SECTOR_SIZE;
						break;
					}
				}
				catch (Exception ex)
				{
					// One detector's failure does not keep the others from this sector.
					Log.w(tag, "Detector failed at " + Long.toString(pos) + ": " + ex);
				}
			}

			pos = next;
		}

		return !stopRequested;
	}

	private boolean scanFiles()
	{
		String rootPath = mount;
		// Without a mount folder, external storage is searched.
		if (rootPath == null)
			rootPath = Environment.getExternalStorageDirectory().getPath();

		core.setStatus(AppCore.MSG_STATUS, "Looking for files in " + rootPath + "...");

		List<File> files = new ArrayList<File>();
		if (!listFiles(new File(rootPath), files))
			return false;

		core.setStatus(AppCore.MSG_STATUS, "Searching " + Integer.toString(files.size()) + " files...");

		byte[] buffer = new byte[CHUNK_SIZE];
		for (int i = 0; i < files.size(); i++)
		{
			if (!waitWhilePaused())
				return false;

			core.setProgress((float)i / (float)files.size(), false);

			try
			{
				searchFile(files.get(i), buffer);
			}
			catch (Exception ex)
			{
				Log.w(tag, "Could not search " + files.get(i).getPath() + ": " + ex);
			}
		}

		return !stopRequested;
	}

	/**
	 * Collects the regular files under root (hidden folders included), each folder's entries in
	 * name order; unreadable folders and links back to a folder already walked are skipped.
	 */
	private boolean listFiles(File root, List<File> outFiles)
	{
		List<File> pending = new ArrayList<File>();
		Set<String> visited = new HashSet<String>();
		pending.add(root);

		while (!pending.isEmpty())
		{
			if (stopRequested)
				return false;

			// Taking from the end walks the folders depth-first.
			File dir = pending.remove(pending.size() - 1);
			File[] entries;
			try
			{
				// The canonical path makes folders reached through links count once; a folder
				// whose path cannot be resolved is skipped.
				if (!visited.add(dir.getCanonicalPath()))
					continue;
				entries = dir.listFiles();
			}
			catch (Exception ex)
			{
				continue;
			}
			if (entries == null)
				continue;

			Arrays.sort(entries);
			List<File> subDirs = new ArrayList<File>();
			for (int i = 0; i < entries.length; i++)
			{
				try
				{
					if (entries[i].isDirectory())
						subDirs.add(entries[i]);
					else if (entries[i].isFile() && entries[i].canRead())
						outFiles.add(entries[i]);
				}
				catch (Exception ex)
				{
				}
			}

			// Pushed in reverse so the first folder by name is walked first.
			for (int i = subDirs.size() - 1; i >= 0; i--)
				pending.add(subDirs.get(i));
		}
		return true;
	}

	/**
	 * Finds JPEG signatures in one file: at offset 0 the whole file is the image, elsewhere an
	 * embedded one is sized by its markers. The search goes on past each image kept.
	 */
	private void searchFile(File f, byte[] buffer) throws IOException
	{
		long length = f.length();
		// A signature takes 4 bytes, so shorter files cannot hold one.
		if (length < 4)
			return;

		String path = f.getAbsolutePath();
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			long searchPos = 0;
			while (searchPos + 4 <= length)
			{
				if (!waitWhilePaused())
					return;

				raf.seek(searchPos);
				int count = (int)Math.min(buffer.length, length - searchPos);
				int n = 0;
				// Reads until count bytes are in or the file ends.
				while (n < count)
				{
					int r = raf.read(buffer, n, count - n);
					if (r < 0)
						break;
					n += r;
				}
				if (n < 4)
					return;

				// The last 3 bytes cannot start a signature in this chunk; the next chunk starts
				// with them.
				long nextPos = searchPos + n - 3;

				for (int i = 0; i + 4 <= n; i++)
				{
					if (!embeddedJpegFileType.isJpegSignature(buffer, i))
						continue;

					long offset = searchPos + i;
					RecoveredFile file;
					// A signature at offset 0 makes the whole file the image.
					if (offset == 0)
					{
						file = new RecoveredFile(jpegFileType.getTypes().get(0), path, 0);
						jpegFileType.loadMetadata(null, file);
					}
					else
					{
						file = new RecoveredFile(embeddedJpegFileType.getTypes().get(0), path, offset);
						embeddedJpegFileType.loadMetadata(null, file);
					}

					if (file.getSize() > 0)
					{
						addFile(file);
						// The search resumes after the image's end; the break drops the rest of
						// this chunk.
						nextPos = offset + file.getSize();
						break;
					}
				}

				searchPos = nextPos;
			}
		}
		finally
		{
			raf.close();
		}
	}
}
