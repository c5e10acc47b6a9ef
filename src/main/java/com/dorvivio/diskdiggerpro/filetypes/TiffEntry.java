/*
 * One parsed tag value as text, with its directory's parent tag and maker-note type.
 */
package com.dorvivio.diskdiggerpro.filetypes;

public class TiffEntry
{
    public int tag;
    public String value;
    public MakerNoteType ifdType;
    public int parentTag;
}
