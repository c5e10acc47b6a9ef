/*
 * Holds the fixed description of one file kind that a FileTypeBase handler can report: display
 * name, text, icon resource, MIME type, priority and flag bits, plus whether it is searchable,
 * previewable or hidden. The owner link lets callers reach the handler that produced it.
 */
package com.dorvivio.diskdiggerpro.filetypes;

public class FileType
{
	private int flags = 0;
	
	private String name;
	/**
	 * The constructor always overwrites this default with its argument, null included.
	 */
	private String mimeType = "application/octet-stream";
	private String description;
	
	private int iconRes;
	private boolean fullScan;
	/**
	 * Starts false and changes only through setHidden.
	 */
	private boolean hidden = false;
	private boolean searchable = true;
	
	private int priority;
	
	private FileTypeBase owner;
	
	/**
	 * Public, so it can be changed directly as well as through the constructor.
	 */
	public boolean previewable = false;
	
	public FileType(FileTypeBase owner, int flags, boolean fullScan, boolean previewable, int priority, boolean searchable, int iconRes, String name, String description, String mimeType)
	{
		this.flags = flags;
		this.name = name;
		this.description = description;
		this.iconRes = iconRes;
		this.fullScan = fullScan;
		this.previewable = previewable;
		this.mimeType = mimeType;
		this.priority = priority;
		this.owner = owner;
		this.searchable = searchable;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getIconRes()
	{
		return iconRes;
	}
	
	public boolean isPreviewable()
	{
		return previewable;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public boolean isSearchable() {
		return searchable;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	// True for the types whose detector sets a date: the JPEG types (flag 0x100) and the TIFF family
	public boolean hasDate()
	{
		return (flags & 0x100) != 0 || owner instanceof TiffFileType;
	}
	
	public FileTypeBase getOwner()
	{
		return owner;
	}
}
