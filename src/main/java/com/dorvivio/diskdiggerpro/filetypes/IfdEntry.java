/*
 * Holds the four fields of one TIFF directory entry: tag, field type, count and value or offset.
 */
package com.dorvivio.diskdiggerpro.filetypes;

class IfdEntry
{
    public int tag;
    public int type;
    public int count;
    public int valueOffset;

    public IfdEntry()
    {
        tag = 0;
        type = 0;
        count = 0;
        valueOffset = 0;
    }
}
