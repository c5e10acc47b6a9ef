/*
 * Base for per-format handlers that find and describe recoverable files. Each subclass fills types
 * in its constructor, recognises a signature in detect, and fills in a RecoveredFile through
 * loadMetadata, which the default process simply calls. Static helpers shared by every handler
 * read little- and big-endian integers, search byte arrays, copy data in 64 KiB chunks and decode
 * scaled bitmaps. The static buffer carries copied data and is also the lock under which
 * decodeDimensions recycles and replaces the single shared preview that getPreview returns.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class FileTypeBase 
{
	/**
	 * Only decodeDimensions sets it, under the buffer lock; clearPreview drops the reference
	 * without recycling the bitmap.
	 */
	private static Bitmap preview = null;
	
	// These constants specify the target dimensions of bitmaps decoded for preview and thumbnails
	public static int maxDecodeSize = 800;
	public static int thumbnailSize = 200;
	
	// Shared multipurpose read buffer; also serves as the lock for the preview bitmap
	private static final byte[] buffer = new byte[65536];
	private boolean enabled = true;
	
	/**
	 * Static scratch space for header parsing, so every handler instance writes into the same
	 * array.
	 */
	protected static final byte[] headerBuffer = new byte[65536];

	/**
	 * Subclass constructors add entries here, and subclasses may select entries by index, so the
	 * order of the adds matters.
	 */
	protected List<FileType> types = new ArrayList<FileType>();
	
	/**
	 * Receives the bytes found at startPos and returns the matching FileType, or null when the
	 * data is not recognised.
	 */
	public abstract FileType detect(byte[] data, DiskReader disk, long startPos);
	public abstract Bundle getInfo(DiskReader disk, RecoveredFile recoveredFile);

	public void process(DiskReader disk, RecoveredFile recoveredFile, RecoveredFile excavated) {
		loadMetadata(disk, recoveredFile);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract void loadMetadata(DiskReader disk, RecoveredFile recoveredFile);
	
	public Bitmap getThumbnail(DiskReader disk, RecoveredFile recoveredFile) {
		return null;
	}
	
	public List<FileType> getTypes()
	{
		return types;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}


	/**
	 * Encodes the term as ASCII and uses the byte search; returns -1 when the term is absent or
	 * the encoding call throws.
	 */
	public static int indexOf(byte[] source, String searchTerm, int start, int end)
	{
		int result = -1;
		try {
			result = indexOf(source, searchTerm.getBytes("ASCII"), start, end);
		} catch (Exception ex) {
			// Should not be thrown for ASCII
		}
		return result;
	}

	/**
	 * Returns the first index i from start at which every byte of searchTerm matches, else -1. End
	 * is exclusive, so a match must finish before it: for a 3-byte term with start 0 and end 10, i
	 * runs from 0 to 7. The caller keeps end within source; an empty term matches at start
	 * whenever start is at most end.
	 */
	public static int indexOf(byte[] source, byte[] searchTerm, int start, int end)
	{
		int i, j;
		int max = end - searchTerm.length + 1;
		for (i = start; i < max; i++)
		{
			boolean found = true;
			for (j = 0; j < searchTerm.length; j++)
			{
				if (source[i + j] != searchTerm[j])
				{
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		
		return -1;
	}
	
	public static Bitmap getPreview()
	{
		return preview;
	}
	
	public static byte[] getBuffer()
	{
		return buffer;
	}

	public static void clearPreview()
	{
		preview = null;
	}

	public static int readShortLE(byte[] buf, int pos)
	{
		// Unsigned result: bytes 0x34 0x12 at pos give 0x1234.
		return ((buf[pos+1] & 0xff) << 8) | (buf[pos]  & 0xff);
	}
	public static int readShortBE(byte[] buf, int pos)
	{
		return ((buf[pos] & 0xff) << 8) | (buf[pos+1]  & 0xff);
	}
	
	public static long readIntLE(byte[] buf, int pos)
	{
		// The upper 16 bits are widened to long before the final shift, so values with the top bit
		// set stay positive: FF FF FF FF yields 0xFFFFFFFF, not -1.
		return ((long)((buf[pos+3] & 0xff) << 8 | (buf[pos+2] & 0xff)) << 16) | (((buf[pos+1]  & 0xff) << 8 | (buf[pos]  & 0xff)));
	}
	public static long readIntBE(byte[] buf, int pos)
	{
		return ((long)((buf[pos] & 0xff) << 8 | (buf[pos+1] & 0xff)) << 16) | (((buf[pos+2]  & 0xff) << 8 | (buf[pos+3]  & 0xff)));
	}
	
	public static long readLongLE(byte[] buf, int pos)
	{
		return ((long)(buf[pos+7] & 0xff) << 56) | ((long)(buf[pos+6] & 0xff) << 48) | 
				((long)(buf[pos+5] & 0xff) << 40) | ((long)(buf[pos+4] & 0xff) << 32) | 
				((long)(buf[pos+3] & 0xff) << 24) | ((long)(buf[pos+2] & 0xff) << 16) | 
				((long)(buf[pos+1] & 0xff) << 8) | (long)(buf[pos] & 0xff);
	}

	/**
	 * Reverses in place only the first bytesPerSample bytes of data; sizes other than 2, 4 and 8
	 * leave the array unchanged.
	 */
	public static void reverseBytes(byte[] data, int bytesPerSample) 
	{
        byte temp1;
        byte temp2;
        byte temp3;
        byte temp4;

        switch (bytesPerSample) 
        {
        case 2:
            temp1 = data[0];
            data[0] = data[1];
            data[1] = temp1;
            break;
        case 4:
            temp1 = data[0];
            temp2 = data[1];
            data[0] = data[3];
            data[1] = data[2];
            data[2] = temp2;
            data[3] = temp1;
            break;
        case 8:
            temp1 = data[0];
            temp2 = data[1];
            temp3 = data[2];
            temp4 = data[3];

            data[0] = data[7];
            data[1] = data[6];
            data[2] = data[5];
            data[3] = data[4];
            data[4] = temp4;
            data[5] = temp3;
            data[6] = temp2;
            data[7] = temp1;
            break;
        }
    }
	
	/**
	 * Reads dataLeft bytes from pos through the static buffer and writes them on. The disk lock is
	 * held for the whole loop, so no other caller moves the read position mid-copy. A null
	 * outputStream just reads past the data. Errors are logged and swallowed, so callers get no
	 * failure signal.
	 */
	public static void copyData(DiskReader disk, long pos, OutputStream outputStream, long dataLeft)
	{
		try
		{
			synchronized (disk)
			{
				disk.seek(pos);
				while (dataLeft > 0)
				{
					// The chunk is min(dataLeft, 64 KiB); checking Integer.MAX_VALUE first keeps
					// the int cast from wrapping. For 150000 bytes the chunks are 65536, 65536 and
					// 18928.
					int bytesReadThisTime = 0x10000; // 64k
					if (dataLeft < Integer.MAX_VALUE)
						bytesReadThisTime = (int)dataLeft;
					if (bytesReadThisTime > 0x10000)
						bytesReadThisTime = 0x10000;

					disk.read(buffer, 0, bytesReadThisTime);
					
					if (outputStream != null)
						outputStream.write(buffer, 0, bytesReadThisTime);
					
					dataLeft -= bytesReadThisTime;
				}
			}
			
			if (outputStream != null)
				outputStream.flush();
			
		}
		catch (Exception ex)
		{
			Log.e("FileTypeBase", "Failed to save file at position " + Long.toString(pos) + ":");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Like copyData but reads from a stream: it counts the bytes each read actually returns and
	 * stops early when the stream ends. Exceptions are printed and swallowed.
	 */
	public static void copyStream(InputStream in, OutputStream outputStream, long dataLeft)
	{
		try
		{
			while (dataLeft > 0)
			{
				int bytesReadThisTime = 0x10000; // 64k
				if (dataLeft < Integer.MAX_VALUE)
					bytesReadThisTime = (int)dataLeft;
				if (bytesReadThisTime > 0x10000)
					bytesReadThisTime = 0x10000;

				int bytesRead = in.read(buffer, 0, bytesReadThisTime);
				
				if (bytesRead <= 0)
					break;
				
				if (outputStream != null)
					outputStream.write(buffer, 0, bytesRead);
				
				dataLeft -= bytesRead;
			}
			
			if (outputStream != null)
				outputStream.flush();
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Makes two passes over the file. A bounds-only decode learns the size; the file is then
	 * reopened, skipped to offset and decoded with a power-of-two sample size so the longer side
	 * lands near thumbnailSize. Returns null when the first pass finds no size.
	 */
	public static Bitmap decodeBitmap(File f, long offset) throws IOException 
	{
	    Bitmap b = null;

	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
        o.inPurgeable = true;

	    InputStream in = null;
        try {
    	    in = new BufferedInputStream(new FileInputStream(f));
    	    if (offset > 0)
    	    	in.skip(offset);
    	    BitmapFactory.decodeStream(in, null, o);
        } finally {
	        if (in != null) {
	        	try {
	        		in.close();
	        	} catch (Exception ex) {
	        		
	        	}
	        }
        }

	    int scale = 1;
	    if (o.outHeight > thumbnailSize || o.outWidth > thumbnailSize) {
	        // Rounds the log base one half of thumbnailSize over the longer side to a power of
	        // two. A 1600-pixel side gives 0.125, exponent 3, scale 8. A 1000-pixel side gives
	        // 0.2, exponent 2.32 rounded to 2, scale 4, so 250 pixels.
	        scale = (int)Math.pow(2, (int) Math.round(Math.log(thumbnailSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	    }

	    // Non-positive dimensions mean the header could not be read, so no full decode happens.
	    if (o.outHeight > 0 && o.outWidth > 0) {
	    	try {
	    		in.close();
	    	} catch (Exception ex) {
	    		
	    	}
	        o = new BitmapFactory.Options();
	        o.inSampleSize = scale;
	        o.inPurgeable = false;

	    	try {
	    	    in = new BufferedInputStream(new FileInputStream(f));
	    	    if (offset > 0)
	    	    	in.skip(offset);
	    		b = BitmapFactory.decodeStream(in, null, o);
	    	} finally {
	            if (in != null) {
	            	try {
	            		in.close();
	            	} catch (Exception ex) {
	            		
	            	}
	            }
	    	}
	    }
	    return b;
	}

	/**
	 * Makes the same two passes on one stream, rewinding with reset between them. The caller must
	 * have marked the stream far enough back to cover the bounds read. A failed reset is ignored,
	 * and the second decode then reads on from where the first stopped.
	 */
	public static Bitmap decodeBitmap(InputStream in) 
	{
	    Bitmap b = null;

	    if (in == null) {
	    	return null;
	    }
	    
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
        o.inPurgeable = true;

	    BitmapFactory.decodeStream(in, null, o);

	    int scale = 1;
	    if (o.outHeight > thumbnailSize || o.outWidth > thumbnailSize) {
	        scale = (int)Math.pow(2, (int) Math.round(Math.log(thumbnailSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	    }

	    if (o.outHeight > 0 && o.outWidth > 0) {
	    	try {
	    		in.reset();
	    	} catch (Exception ex) {
	    		
	    	}
	        o = new BitmapFactory.Options();
	        o.inSampleSize = scale;
	        o.inPurgeable = false;

	    	b = BitmapFactory.decodeStream(in, null, o);
	    }
	    return b;
	}

	
	/**
	 * Under the buffer lock, recycles the old preview, reads the bounds, and decodes a new preview
	 * scaled toward maxDecodeSize. Returns the full size as width×height, or an empty string when
	 * the bounds are unknown. A 3264×2448 image gives 800/3264 ≈ 0.245, exponent 2.03 rounded to
	 * 2, scale 4, so the preview is 816×612.
	 */
	public static String decodeDimensions(File f, long offset) throws IOException 
	{
		String dimensions = "";
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
        
        synchronized (buffer) 
        {
		    // Recycling frees the old pixels, so any reference taken earlier from getPreview must
		    // not be drawn afterwards.
		    if (preview != null)
		    	preview.recycle();
		    preview = null;
	        
    	    o.inJustDecodeBounds = true;
    	    o.inPurgeable = true;

	    	InputStream in = null;
	    	try {
	    	    in = new BufferedInputStream(new FileInputStream(f));
	    	    if (offset > 0)
	    	    	in.skip(offset);
	    		BitmapFactory.decodeStream(in, null, o);
	    	} finally {
	            if (in != null) {
	            	try {
	            		in.close();
	            	} catch (Exception ex) {
	            		
	            	}
	            }
	    	}

    	    int scale = 1;
    	    if (o.outHeight > maxDecodeSize || o.outWidth > maxDecodeSize) 
    	        scale = (int)Math.pow(2, (int) Math.round(Math.log(maxDecodeSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

    	    if (o.outHeight > 0 && o.outWidth > 0) 
    	    {
    	        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    	        decodeOptions.inSampleSize = scale;
    	        decodeOptions.inPurgeable = false;

    	    	try {
    	    	    in = new FileInputStream(f);
    	    	    if (offset > 0)
    	    	    	in.skip(offset);
    	    		preview = BitmapFactory.decodeStream(in, null, decodeOptions);
    	    	} finally {
    	            if (in != null) {
    	            	try {
    	            		in.close();
    	            	} catch (Exception ex) {
    	            		
    	            	}
    	            }
    	    	}
    	    	
    	    	// Reports the original dimensions from the bounds pass, not those of the sampled
    	    	// preview.
    	    	dimensions = Integer.toString(o.outWidth) + "\u00d7" + Integer.toString(o.outHeight);
    	    }
        }
	    return dimensions;
	}

	/**
	 * A null stream still recycles and clears the preview and then returns an empty string.
	 * Subclasses call decodeDimensions(null) for this effect alone, to drop the old preview.
	 */
	public static String decodeDimensions(InputStream in) 
	{
		String dimensions = "";
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
        
        synchronized (buffer) 
        {
		    if (preview != null)
		    	preview.recycle();
		    preview = null;
	        
		    if (in == null) {
		    	return dimensions;
		    }
		    
    	    o.inJustDecodeBounds = true;
    	    o.inPurgeable = true;

	    	BitmapFactory.decodeStream(in, null, o);

    	    int scale = 1;
    	    if (o.outHeight > maxDecodeSize || o.outWidth > maxDecodeSize) 
    	        scale = (int)Math.pow(2, (int) Math.round(Math.log(maxDecodeSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

    	    if (o.outHeight > 0 && o.outWidth > 0) 
    	    {
    	    	try {
    	    		in.reset();
    	    	} catch (Exception ex) {
    	    		
    	    	}

    	    	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    	        decodeOptions.inSampleSize = scale;
    	        decodeOptions.inPurgeable = false;

    	        preview = BitmapFactory.decodeStream(in, null, decodeOptions);
    	        
    	    	dimensions = Integer.toString(o.outWidth) + "\u00d7" + Integer.toString(o.outHeight);
    	    }
        }
	    return dimensions;
	}
}
