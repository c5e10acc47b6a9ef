/*
 * Handles JPEG files that already exist on the file system. It registers one JPG type (flag 0x100,
 * priority 100, previewable, not searchable) and never recognises raw data, since detect returns
 * null. Size, date, dimensions and thumbnails are read from the file at the recovered file's path
 * rather than through the DiskReader.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.File;

public class JpegFileType extends FileTypeBase 
{
	public JpegFileType()
	{
		super();
		types.add(new FileType(this, 0x100, true, true, 100, false, R.drawable.camera_photo, "JPG", "Images from digital cameras and the web.", "image/jpeg"));
	}

	@Override
	public Bundle getInfo(DiskReader disk, RecoveredFile recoveredFile)
	{
		Bundle bundle = new Bundle();
		String info = "File name: " + recoveredFile.getPath();
		info += "\nFile size: " + Long.toString(recoveredFile.getSize())+ " bytes";

		try
		{
			// Passing null only recycles and clears the shared preview before the new decode.
			decodeDimensions(null);
			try
			{
				// Files of 10,000,000 bytes or more get no dimensions or preview; getThumbnail
				// applies the same limit.
				if (recoveredFile.getSize() < 10000000)
				{
					String dimensions = decodeDimensions(new File(recoveredFile.getPath()), 0);
					// Only mention dimensions if we know them
	        		if (dimensions.length() > 0 && getPreview() != null)
	        		{
	        			info += "\nDimensions: " + dimensions;
	        		}
				}
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
				FileTypeBase.clearPreview();
			}
		} catch (Exception ex) {}
		
		bundle.putString("info", info);
		
		return bundle;
	}

	@Override
	public FileType detect(byte[] data, DiskReader disk, long startPos)
	{
		return null;
	}

	@Override
	public void loadMetadata(DiskReader disk, RecoveredFile recoveredFile)
	{
		try
		{
			// Zeroed first so the size stays 0 if building the File throws; a missing file also
			// reports length 0.
			recoveredFile.setSize(0);
			File file = new File(recoveredFile.getPath());
			recoveredFile.setSize(file.length());
			recoveredFile.setDate(file.lastModified());
		} 
		catch (Exception ex)
		{
		}
	}

	@Override
	public Bitmap getThumbnail(DiskReader disk, RecoveredFile recoveredFile)
	{
		Bitmap b = null;
		try 
		{
			if (recoveredFile.getSize() < 10000000)
			{
				b = decodeBitmap(new File(recoveredFile.getPath()), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
}
