package com.dorvivio.diskdiggerpro.disk;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the bytes [offset, offset + length) of a device, clipped to its size. Each read
 * seeks the reader under its lock, so the stream can share the reader with other users. reset()
 * always goes back to the start of the range.
 */
public class DiskInputStream extends InputStream
{
	private final DiskReader reader;
	private final long offset;
	private final long length;
	
	private long pos = 0;

	public DiskInputStream(DiskReader reader, long offset, long length)
	{
		this.reader = reader;
		this.offset = offset;
		
		// A reader of unknown size (0) is not clipped
		long size = reader.getSize();
		// A negative length becomes empty. Example: size 1000, offset 900, length 500 gives 100
		// bytes.
		if (length < 0)
			length = 0;
		if (size > 0)
		{
			if (offset >= size)
				length = 0;
			else if (length > size - offset)
				length = size - offset;
		}
		this.length = length;
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		if (read(b, 0, 1) <= 0)
			return -1;
		// Masked to 0-255, so a byte FF is not taken as -1, end of stream.
		return b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0)
			return 0;
		if (pos >= length)
			return -1;
		
		// Bounded by len, an int, so the cast cannot overflow.
		int count = (int)Math.min(len, length - pos);
		// Seek and read stay together under the reader's lock, so another user's seek cannot fall
		// between them.
		synchronized (reader)
		{
			reader.seek(offset + pos);
			// A device that ends early throws here instead of returning a short count.
			reader.read(b, off, count);
		}
		// The position moves only after a full read.
		pos += count;
		return count;
	}

	@Override
	public long skip(long n)
	{
		if (n <= 0)
			return 0;
		// Only the position moves; with 500 bytes left, skip(800) moves 500.
		long count = Math.min(n, length - pos);
		if (count < 0)
			count = 0;
		pos += count;
		return count;
	}

	@Override
	public int available()
	{
		// Capped at Integer.MAX_VALUE for ranges over 2 GB.
		return (int)Math.max(0, Math.min(length - pos, Integer.MAX_VALUE));
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	/**
	 * Nothing to remember: reset() always returns to the start of the range.
	 */
	@Override
	public void mark(int readLimit)
	{
	}

	@Override
	public void reset()
	{
		pos = 0;
	}
}
