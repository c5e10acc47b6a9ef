package com.dorvivio.diskdiggerpro.disk;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into the write end of a pipe, then closes both.
 */
class PipeFeedThread extends Thread
{
	final InputStream in;
	final OutputStream out;
	
	// Bytes to copy; 0 copies to the end of the stream
	final long length;

	PipeFeedThread(InputStream in, OutputStream out, long length)
	{
		this.in = in;
		this.out = out;
		this.length = length;
	}

	@Override
	public void run()
	{
		// Copies in 64 KB chunks.
		byte[] buffer = new byte[0x10000];
		long left = length;
		try
		{
			while (length == 0 || left > 0)
			{
				int count = buffer.length;
				// The last chunk is cut to what remains, so no more than length bytes are copied.
				if (length > 0 && left < count)
					count = (int)left;
				
				int bytesRead = in.read(buffer, 0, count);
				// A stream that ends early stops the copy without error; the pipe just gets fewer
				// bytes.
				if (bytesRead < 0)
					break;
				
				out.write(buffer, 0, bytesRead);
				left -= bytesRead;
			}
			out.flush();
		}
		catch (Exception ex)
		{
			// The reading side may close the pipe early
			Log.d("PipeFeedThread", "Pipe copy ended: " + ex.getMessage());
		}
		finally
		{
			// Both streams are closed on every path, so the reading side always reaches end of
			// file.
			try {
				in.close();
			} catch (Exception ex) {}
			try {
				out.close();
			} catch (Exception ex) {}
		}
	}
}
