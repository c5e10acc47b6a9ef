/*
 * Carries the next directory offset and the growing byte length across directory parsing.
 */
package com.dorvivio.diskdiggerpro.filetypes;

class ParseState
{
    public long nextIfdOffset;
    public long length;

    public ParseState()
    {
        nextIfdOffset = 0;
        length = 0;
    }
}
