package com.dorvivio.diskdiggerpro.disk;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Size display, file-name cleaning and a pipe fed from a stream.
 */
public class DiskUtils
{
	private static final String[] units = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * A byte count for display, in 1024-based units with one decimal, e.g. "14.9 GB" or "512 B".
	 */
	public static String formatSize(long bytes)
	{
		if (bytes < 1024)
			return Long.toString(bytes) + " B";
		
		double value = bytes;
		int unit = 0;
		// Example: 16007561216 bytes divides three times to "14.9 GB"; past TB the value just
		// grows.
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		// Locale.US keeps the decimal point a dot.
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/**
	 * A path made safe to use in a file name: leading slashes dropped and every character other
	 * than A-Z, a-z, 0-9, '.', '_' and '-' replaced by '_', e.g. "/dev/block/sda1" gives
	 * "dev_block_sda1".
	 */
	public static String sanitizeFileName(String path)
	{
		// null gives an empty name.
		if (path == null)
			return "";
		
		int start = 0;
		// Only leading slashes are dropped; inner ones become '_'.
		while (start < path.length() && path.charAt(start) == '/')
			start++;
		
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < path.length(); i++)
		{
			char c = path.charAt(i);
			// Non-ASCII letters also become '_'.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')
				sb.append(c);
			else
				sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Returns the read end of a pipe that a thread fills from the stream: length bytes, or
	 * everything up to the stream's end when length is 0.
	 */
	public static ParcelFileDescriptor createPipe(InputStream in, long length) throws IOException
	{
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		// AutoCloseOutputStream closes the write end when the copy ends, so the reading side sees
		// end of file.
		new PipeFeedThread(in, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]), length).start();
		// The caller owns the read end and closes it.
		return pipe[0];
	}
}
