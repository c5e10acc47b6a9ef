/*
 * Labels which maker-note directory variant, if any, produced a parsed entry.
 */
package com.dorvivio.diskdiggerpro.filetypes;

public enum MakerNoteType
{
    None,
    Fujifilm,
    NikonType1,
    NikonType2,
    NikonType3
}
