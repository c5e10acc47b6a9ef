package com.dorvivio.diskdiggerpro;

import com.dorvivio.diskdiggerpro.filetypes.FileType;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A file found by a scan: its type, where it lies (the device, or the source file for basic-scan
 * files) and what its detector learned about it.
 */
public class RecoveredFile
{
	private final FileType fileType;
	private final String path;
	/**
	 * Byte offset of the file's start within the data at path.
	 */
	private final long offset;
	
	/**
	 * 0 until a detector sets it; EmbeddedJpegFileType sets 0 for data it rejects.
	 */
	private long size = 0;
	private boolean selected = false;
	private String title = null;
	
	// Milliseconds since the epoch; 0 when the date is unknown
	private long date = 0;

	public RecoveredFile(FileType fileType, String path, long offset)
	{
		this.fileType = fileType;
		this.path = path;
		this.offset = offset;
	}

	public FileType getFileType()
	{
		return fileType;
	}

	public String getPath()
	{
		return path;
	}

	public long getOffset()
	{
		return offset;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	/**
	 * Takes a local date and time written as "yyyy-MM-dd HH-mm-ss" (an Exif date with its colons
	 * replaced). Text that does not parse leaves the date as it was.
	 */
	public void setDate(String text)
	{
		// null leaves the date unchanged.
		if (text == null)
			return;
		
		// A new format per call, as SimpleDateFormat is not thread-safe; Locale.US keeps the
		// device locale out of the parse.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
		// Non-lenient, so "2021-13-40 10-00-00" fails instead of rolling into a later month.
		format.setLenient(false);
		try
		{
			// Parsed in the device's default time zone.
			this.date = format.parse(text.trim()).getTime();
		}
		catch (Exception ex)
		{
			// Leave the date unchanged
		}
	}
}
