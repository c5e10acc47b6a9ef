package com.dorvivio.diskdiggerpro.disk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a storage device node or a disk image file, read-only. The reader keeps its own position;
 * callers lock the reader around seek and read sequences.
 */
public class DiskReader
{
	private final String path;
	private final String mountPoint;
	private final RandomAccessFile file;
	private final long size;
	
	private long position = 0;

	/**
	 * Opens the device or image at the path; mountPoint is where it is mounted, or null.
	 */
	public DiskReader(String path, String mountPoint) throws IOException
	{
		this.path = path;
		this.mountPoint = mountPoint;
		// Mode "r", so writes through this file throw.
		this.file = new RandomAccessFile(path, "r");
		
		long length = 0;
		try
		{
			length = file.length();
			// A block device reports no length of its own
			if (length == 0)
				length = getPartitionSize(path);
		}
		catch (IOException ex)
		{
			// A failed size lookup closes the file before the exception goes on, leaving no open
			// handle.
			file.close();
			throw ex;
		}
		// 0 means the size is unknown; DiskInputStream then does not clip.
		this.size = length;
	}

	/**
	 * Size in bytes of a block device from /proc/partitions (listed in 1K blocks by node name), or
	 * 0 when it is not listed.
	 */
	private static long getPartitionSize(String path)
	{
		// Matched by node name only: "/dev/block/sda1" is looked up as "sda1".
		String name = new File(path).getName();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader("/proc/partitions"));
			String line;
			while ((line = in.readLine()) != null)
			{
				// major minor #blocks name
				String[] fields = line.trim().split("\\s+");
				// Example: "8 1 15632384 sda1" gives 16007561216 bytes. Any read or parse failure
				// gives 0.
				if (fields.length >= 4 && fields[3].equals(name))
					return Long.parseLong(fields[2]) * 1024;
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (in != null)
			{
				try {
					in.close();
				} catch (Exception ex) {}
			}
		}
		return 0;
	}

	public String getPath()
	{
		return path;
	}

	public String getMountPoint()
	{
		return mountPoint;
	}

	/**
	 * The path, followed by the mount point in parentheses when mounted.
	 */
	public String getName()
	{
		if (mountPoint != null && mountPoint.length() > 0)
			return path + " (" + mountPoint + ")";
		return path;
	}

	public long getSize()
	{
		return size;
	}

	public void seek(long position)
	{
		// Only stored; the file itself is moved at the next read.
		this.position = position;
	}

	public long getPosition()
	{
		return position;
	}

	public void advance(long n)
	{
		// Positions are not checked; a negative one or one past the end fails only at the next
		// read.
		position += n;
	}

	public void rewind(long n)
	{
		position -= n;
	}

	/**
	 * Reads len bytes at the current position and moves past them. Throws an IOException
	 * (EOFException) when the device ends first, which is how scans find the end.
	 */
	public void read(byte[] buf, int off, int len) throws IOException
	{
		// Seeks on every read, as seek, advance or rewind may have moved the position since.
		file.seek(position);
		file.readFully(buf, off, len);
		// Advanced only after a full read; a short read throws and leaves the position as it was.
		position += len;
	}

	public void close()
	{
		try {
			file.close();
		} catch (IOException ex) {}
	}
}
