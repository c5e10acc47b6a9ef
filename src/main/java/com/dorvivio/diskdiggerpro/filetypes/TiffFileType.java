/*
 * Recognises TIFF-structured images in raw disk data, finds how many bytes each file spans, and
 * extracts its tag values. computeLength reads the header's byte order and first directory offset,
 * then calls parseDirectory, which records each tag as a TiffEntry and recurses into
 * sub-directories and maker notes. One shared ParseState carries the chained nextIfdOffset and a
 * length that only grows to the furthest byte any directory, value, strip, tile or preview
 * reaches. Every value read repositions the stream with reset then skip, so offsets count from
 * where reset returns. detect classifies a buffer by signatures; getInfo and loadMetadata consume
 * parsed entries.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TiffFileType extends FileTypeBase
{
    // Size in bytes of one value, indexed by TIFF field type
    private static int[] typeSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    //region Static read functions

    private static List readLongValues(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Returns the entry's values as unsigned longs, taken from the four-byte value field when
        // they fit there and from the stream otherwise; used for types 1, 3 and 4 and for strip,
        // tile, free and sub-directory offset lists, and more than 10000 values yields an empty
        // list.
        List result = new ArrayList();
        byte[] valueBytes;
        if (entry.count > 10000)
            return result;

        // Compact max 4 tiny entries in to valueOffset
        valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
        // valueOffset was decoded in the file's byte order and putInt writes it big-endian, so
        // reversing restores the on-disk order: bytes 01 02 03 04 in a little-endian file decode
        // to 0x04030201, putInt gives 04 03 02 01, and the reversal yields 01 02 03 04 again.
        if(isLittleEndian) reverseBytes(valueBytes, 4);

        // Values fit inline when count times size is at most four bytes; this matches the test
        // parseDirectory uses to decide which offsets get valuesBaseOffset added, so inline values
        // here are never rebased.
        if(typeSizes[entry.type] == 1 && entry.count <= 4)
        {
            for (int i = 0; i < entry.count; i++)
                result.add((long)(valueBytes[i] & 0xFF));
        }
        else if(typeSizes[entry.type] == 2 && entry.count <= 2)
        {
            for (int i = 0; i < entry.count; i++)
            {
                long longVal = isLittleEndian ? readShortLE(valueBytes, i * 2) : readShortBE(valueBytes, i * 2);
                // The mask keeps a 16-bit field in the range 0 to 65535 even if the helper
                // returned a sign-extended value.
                longVal &= 0x0000FFFF;
                result.add(longVal);
            }
        }
        else if(typeSizes[entry.type] == 4 && entry.count == 1)
            result.add(entry.valueOffset & 0xFFFFFFFFL);
        else
        {
            long longVal;

            // Out-of-line values: reset then skip places the stream at valueOffset, which
            // parseDirectory has already shifted by valuesBaseOffset.
            inputStream.reset();
            inputStream.skip(entry.valueOffset);

            // Each value is read into the shared headerBuffer; 8-byte types such as rationals
            // match no branch here, so for them the list stays empty.
            for (int i = 0; i < entry.count; i++)
            {
                if (typeSizes[entry.type] == 1) // 1-byte
                {
                    inputStream.read(headerBuffer, 0, 1);
                    longVal = headerBuffer[0] & 0xFF;
                    result.add(longVal);
                }
                else if(typeSizes[entry.type] == 2) // 2-byte
                {
                    inputStream.read(headerBuffer,0, 2);
                    longVal = isLittleEndian ? readShortLE(headerBuffer,0) : readShortBE(headerBuffer,0);
                    longVal &= 0x0000FFFF;
                    result.add(longVal);
                }
                else if(typeSizes[entry.type] == 4) // 4-byte
                {
                    inputStream.read(headerBuffer,0, 4);
                    longVal = isLittleEndian ? readIntLE(headerBuffer,0) : readIntBE(headerBuffer,0);
                    longVal &= 0xFFFFFFFFL;
                    result.add(longVal);
                }
            }
        }

        return result;
    }

    private static List readRawValues(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Same inline and out-of-line rules as readLongValues but without the unsigned masks, used
        // for the signed and undefined types 6 to 9.
        List result = new ArrayList();
        byte[] valueBytes;
        if (entry.count > 10000)
            return result;

        // Compact max 4 tiny entries in to valueOffset
        valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
        if(isLittleEndian) reverseBytes(valueBytes, 4);

        if(typeSizes[entry.type] == 1 && entry.count <= 4)
        {
            // Casting the byte sign-extends, so an on-disk 0xFF becomes -1 rather than 255.
            for (int i = 0; i < entry.count; i++)
                result.add((long)valueBytes[i]);
        }
        else if(typeSizes[entry.type] == 2 && entry.count <= 2)
        {
            for (int i = 0; i < entry.count; i++)
            {
                long longVal = isLittleEndian ? readShortLE(valueBytes, i * 2) : readShortBE(valueBytes, i * 2);
                result.add(longVal);
            }
        }
        else if(typeSizes[entry.type] == 4 && entry.count == 1)
            result.add((long)entry.valueOffset);
        else
        {
            long longVal;

            inputStream.reset();
            inputStream.skip(entry.valueOffset);

            for (int i = 0; i < entry.count; i++)
            {
                if (typeSizes[entry.type] == 1) // 1-byte
                {
                    inputStream.read(headerBuffer, 0, 1);
                    // No mask here, so byte values keep their sign.
                    longVal = headerBuffer[0];
                    result.add(longVal);
                }
                else if(typeSizes[entry.type] == 2) // 2-byte
                {
                    inputStream.read(headerBuffer,0, 2);
                    longVal = isLittleEndian ? readShortLE(headerBuffer,0) : readShortBE(headerBuffer,0);
                    result.add(longVal);
                }
                else if(typeSizes[entry.type] == 4) // 4-byte
                {
                    inputStream.read(headerBuffer,0, 4);
                    longVal = isLittleEndian ? readIntLE(headerBuffer,0) : readIntBE(headerBuffer,0);
                    result.add(longVal);
                }
            }
        }

        return result;
    }

    private static String readAscii(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Counts of zero or above 4096 give an empty string.
        byte[] valueBytes;
        if (entry.count <= 0 || entry.count > 4096)
            return "";

        // Counts up to four come from the restored value-field bytes: an inline count of 4 holding
        // A, B, C and a zero byte yields "ABC", and a count of 1 yields an empty string.
        if (entry.count <= 4)
        {
            valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
            if(isLittleEndian) reverseBytes(valueBytes, 4);
        }
        else
        {
            inputStream.reset();
            inputStream.skip(entry.valueOffset);
            valueBytes = new byte[entry.count];
            inputStream.read(valueBytes, 0, valueBytes.length);
        }

        // Don't use the last byte (terminator)
        return new String(valueBytes, 0, entry.count - 1,"ASCII");
    }

    private static byte[] readBytes(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Returns raw value bytes: an invalid count gives a one-byte array, counts up to four give
        // all four value-field bytes whatever the count, and larger counts read count times the
        // type size from the stream.
        byte[] valueBytes = new byte[1];
        if (entry.count <= 0 || entry.count > 64000)
            return valueBytes;

        if (entry.count <= 4)
        {
            valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
            if(isLittleEndian) reverseBytes(valueBytes, 4);
        }
        else
        {
            inputStream.reset();
            inputStream.skip(entry.valueOffset);
            valueBytes = new byte[entry.count * typeSizes[entry.type]];
            inputStream.read(valueBytes, 0, valueBytes.length);
        }

        return valueBytes;
    }

    private static List readUnsignedRationals(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Reads count pairs of unsigned 32-bit numerator and denominator from the stream, since an
        // 8-byte value never fits inline, and returns their quotients as doubles; over 1024 pairs
        // gives an empty list.
        List rationals = new ArrayList();
        byte[] valueBytes;
        if (entry.count > 1024)
            return rationals;

        valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
        if(isLittleEndian) reverseBytes(valueBytes, 4);

        inputStream.reset();
        inputStream.skip(entry.valueOffset);

        for (int i = 0; i < entry.count; i++)
        {
            long numerator, denominator;

            inputStream.read(headerBuffer,0, 8);
            // Numerator
            numerator = isLittleEndian ? readIntLE(headerBuffer, 0) : readIntBE(headerBuffer,0);
            numerator = numerator & 0xFFFFFFFFL;
            // Denominator
            denominator = isLittleEndian ? readIntLE(headerBuffer, 4) : readIntBE(headerBuffer,4);
            denominator = denominator & 0xFFFFFFFFL;

            // A zero denominator divides by 1 instead, so 72/0 gives 72.0 rather than infinity.
            rationals.add((double)numerator / (denominator != 0 ? denominator : 1));
        }

        return rationals;
    }

    private static List readSignedRationals(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Signed counterpart of readUnsignedRationals: both halves are used without the unsigned
        // mask, and a zero denominator is again replaced by 1.
        List rationals = new ArrayList();
        byte[] valueBytes;
        if (entry.count > 1024)
            return rationals;

        valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
        if(isLittleEndian) reverseBytes(valueBytes, 4);

        inputStream.reset();
        inputStream.skip(entry.valueOffset);

        for (int i = 0; i < entry.count; i++)
        {
            long numerator, denominator;

            inputStream.read(headerBuffer,0, 8);
            numerator = isLittleEndian ? readIntLE(headerBuffer, 0) : readIntBE(headerBuffer,0);
            denominator = isLittleEndian ? readIntLE(headerBuffer, 4) : readIntBE(headerBuffer,4);

            rationals.add((double)numerator / (denominator != 0 ? denominator : 1));
        }

        return rationals;
    }

    private static List readFloats(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // A single float sits in the value field and is decoded in the file's byte order from the
        // restored raw bytes; any other count reads four bytes per value from the stream.
        List floats = new ArrayList();
        byte[] valueBytes;
        if (entry.count > 1024)
            return floats;

        // Compact max 4 tiny entries in to valueOffset
        valueBytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
        if(isLittleEndian) reverseBytes(valueBytes, 4);

        if(entry.count == 1)
            floats.add((double)ByteBuffer.wrap(valueBytes).order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getFloat());
        else
        {
            inputStream.reset();
            inputStream.skip(entry.valueOffset);

            for (int i = 0; i < entry.count; i++)
            {
                inputStream.read(headerBuffer,0, 4);
                // Reversing little-endian bytes lets ByteBuffer's default big-endian order decode
                // them.
                if(isLittleEndian) reverseBytes(headerBuffer, 4);
                floats.add((double)ByteBuffer.wrap(headerBuffer, 0, 4).getFloat());
            }
        }

        return floats;
    }

    private static List readDoubles(IfdEntry entry, InputStream inputStream, boolean isLittleEndian) throws IOException
    {
        // Eight-byte doubles never fit in the value field, so they are always read from the stream
        // at valueOffset, byte-swapped for little-endian files as in readFloats.
        List doubles = new ArrayList();
        if (entry.count > 1024)
            return doubles;

        inputStream.reset();
        inputStream.skip(entry.valueOffset);

        for (int i = 0; i < entry.count; i++)
        {
            inputStream.read(headerBuffer,0, 8);
            if(isLittleEndian) reverseBytes(headerBuffer, 8);
            doubles.add(ByteBuffer.wrap(headerBuffer, 0, 8).getDouble());
        }

        return doubles;
    }

    //endregion

    public static void parseDirectory(InputStream inputStream, ParseState state, int parentTag, long valuesBaseOffset, MakerNoteType ifdType, boolean isLittleEndian, List result, int depth) throws IOException
    {
        // Parses the directory at state.nextIfdOffset, appending a TiffEntry per ordinary tag to
        // result and growing state.length; on return state.nextIfdOffset holds the link to the
        // following directory, or 0 when parsing stopped. valuesBaseOffset is added to out-of-line
        // value offsets, which maker notes store relative to their own start, and parentTag and
        // ifdType label the emitted entries.
        List ifdEntries = new ArrayList();

        // Depth counts nested sub-directory and maker-note calls; zeroing nextIfdOffset also ends
        // the caller's chain loop.
        if(depth > 8) {
            state.nextIfdOffset = 0; // Recursion too deep
            return;
        }

        // Read IFD entry count
        inputStream.reset();
        // A directory is a two-byte entry count, 12 bytes per entry, then a four-byte offset of
        // the next directory.
        inputStream.skip(state.nextIfdOffset);
        inputStream.read(headerBuffer,0, 2);
        // For a directory at offset 8 with 10 entries, the extent checked below is 8 + 2 + 120 + 4
        // = 134.
        int ifdEntryCount = isLittleEndian ? readShortLE(headerBuffer,0) : readShortBE(headerBuffer,0);

        // Some kind of sanity check
        if(ifdEntryCount > 1024)
        {
            state.nextIfdOffset = 0;
            return;
        }

        // Skip past IFD entries to correct state.length
        if(state.nextIfdOffset + 2 + (ifdEntryCount * 12) + 4 > state.length)
            state.length = state.nextIfdOffset + 2 + (ifdEntryCount * 12) + 4;

        // Reads IFD entries
        for(int i = 0; i < ifdEntryCount; i++)
        {
            // Each entry is tag (2 bytes), type (2), count (4) and value or offset (4); all
            // entries are read before any value so the stream stays positioned for the
            // next-directory offset that follows them.
            inputStream.read(headerBuffer,0, 12);

            IfdEntry entry = new IfdEntry();

            entry.tag = isLittleEndian ? readShortLE(headerBuffer,0) : readShortBE(headerBuffer,0);
            entry.type = isLittleEndian ? readShortLE(headerBuffer,2) : readShortBE(headerBuffer,2);
            // The unsigned 32-bit count and offset are cast to int, so fields of 2^31 or more
            // become negative.
            entry.count = (int)(isLittleEndian ? readIntLE(headerBuffer,4) : readIntBE(headerBuffer,4));
            entry.valueOffset = (int)(isLittleEndian ? readIntLE(headerBuffer,8) : readIntBE(headerBuffer,8));

            // Skip entries with an unknown field type
            if(entry.type < 0 || entry.type >= typeSizes.length)
                continue;
            ifdEntries.add(entry);

            // Out-of-line values are those not fitting the four-byte field; only their offsets are
            // rebased and counted toward the length, so a type 3 entry with count 3 needs 6 bytes
            // and, at offset 200 with base 0, grows the length to at least 206.
            if((typeSizes[entry.type] != 1 || entry.count > 4) &&
                    (typeSizes[entry.type] != 2 || entry.count > 2) &&
                    (typeSizes[entry.type] != 4 || entry.count != 1))
            {
                entry.valueOffset += valuesBaseOffset;

                if(entry.valueOffset + (typeSizes[entry.type] * entry.count) > state.length)
                    state.length = (entry.valueOffset + (typeSizes[entry.type] * entry.count));
            }
        }

        // Need some space to store some values in order to avoid clutter
        ArrayList<Long> stripOffsets = null;
        // Strip, tile and free-space lists are collected rather than emitted, because an extent
        // can only be checked once both the offset list and the count list of a pair are read.
        ArrayList<Long> stripByteCounts = null;
        ArrayList<Long> tileOffsets = null;
        ArrayList<Long> tileByteCounts = null;
        ArrayList<Long> freeOffsets = null;
        ArrayList<Long> freeByteCounts = null;

        // Read next IFD offset
        inputStream.read(headerBuffer,0, 4);
        // Read now, while the stream still sits just after the entries; the value reads below
        // reset the stream, and nested calls overwrite state.nextIfdOffset, so this copy is
        // restored at the end.
        long origNextIfdOffset = isLittleEndian ? readIntLE(headerBuffer,0) : readIntBE(headerBuffer,0);

        // Read all IFD entries
        for(IfdEntry entry : (List<IfdEntry>)ifdEntries)
        {
            // Stays empty when no reader below produces a value, as for type 0.
            String strValue = "";

            // These list tags emit no TiffEntry; only the length checks after the loop use them.
            if(entry.tag == 273) { // Strip offsets
                stripOffsets = (ArrayList<Long>) readLongValues(entry, inputStream, isLittleEndian);
                continue;
            } else if(entry.tag == 279) { // Strip byte counts
                stripByteCounts = (ArrayList<Long>) readLongValues(entry, inputStream, isLittleEndian);
                continue;
            } else if(entry.tag == 324) { // Tile offsets
                tileOffsets = (ArrayList<Long>) readLongValues(entry, inputStream, isLittleEndian);
                continue;
            } else if(entry.tag == 325) { // Tile byte counts
                tileByteCounts = (ArrayList<Long>) readLongValues(entry, inputStream, isLittleEndian);
                continue;
            } else if(entry.tag == 288) { // Free offsets
                freeOffsets = (ArrayList<Long>)readLongValues(entry, inputStream, isLittleEndian);
                continue;
            } else if(entry.tag == 289) { // Free byte counts
                freeByteCounts = (ArrayList<Long>)readLongValues(entry, inputStream, isLittleEndian);
                continue;
            }
            else if(entry.tag == 330 || entry.tag == 34665 || entry.tag == 34853 || entry.tag == 40965) // SubIFDs, Exif, GPS, Interoperability
            {
                // Recursively parse the IFDs
                List ifdOffsets = readLongValues(entry, inputStream, isLittleEndian);
                // Each listed offset starts a chain of up to 32 directories followed through their
                // next links; children get this tag as parentTag and no value base.
                for(int i = 0, n = ifdOffsets.size(); i < Math.min(n, 32); i++) // Max 32 IFDs => prevent some insane images spamming
                {
                    state.nextIfdOffset = (long)ifdOffsets.get(i);
                    for(int ifdIndex = 0; ifdIndex < 32; ifdIndex++)
                    {
                        parseDirectory(inputStream, state, entry.tag, 0, MakerNoteType.None, isLittleEndian, result, depth+1);
                        // A zero link ends this chain, whether it came from the file or from a
                        // depth or entry-count rejection.
                        if(state.nextIfdOffset == 0) break;
                    }
                }

                continue;
            }
            else if(entry.tag == 37500) // MakerNote
            {
                // MakerNotes are likely to be preceded by a manufacturer specific string
                byte[] valBytes = readBytes(entry, inputStream, isLittleEndian);
                // Only out-of-line maker notes can pass, since value-field reads return at most
                // four bytes.
                if(valBytes.length > 16)
                {
                    // Fuji IFD
                    if(valBytes[0] == 'F' && valBytes[1] == 'U' && valBytes[2] == 'J' && valBytes[3] == 'I')
                    {
                        // At the first signature, the directory offset sits at byte 8 and counts
                        // from the maker note's start, which is also passed as the value base; a
                        // maker note at 3000 with offset 12 gives a directory at 3012.
                        long ifdOffset = isLittleEndian ? readIntLE(valBytes, 8) : readIntBE(valBytes, 8);
                        state.nextIfdOffset = entry.valueOffset + ifdOffset;
                        parseDirectory(inputStream, state, entry.tag, entry.valueOffset, MakerNoteType.Fujifilm, isLittleEndian, result, depth+1);
                    }

                    // NikonType3 IFD
                    if (valBytes[0] == 'N' && valBytes[1] == 'i' && valBytes[2] == 'k' && valBytes[3] == 'o' && valBytes[4] == 'n')
                    {
                        // Check Nikon type 1 or 2
                        if (valBytes[5] == 0 && valBytes[6] == 1)
                        {
                            // Type 1 is not parsed
                        }
                        else if (valBytes[5] == 0 && valBytes[6] == 2)
                        {
                            // Type 2: "Nikon\x00\x02\x00\x00MM\x00*\x00\x00\x00\x08...."
                            // Check endianness
                            boolean bigEndian = false;
                            // Bytes 10 to 13 hold an embedded TIFF header; when they match neither
                            // pattern the flag stays false and little-endian is assumed.
                            if (valBytes[10] == 0x49 && valBytes[11] == 0x49 && valBytes[12] == 0x2A && valBytes[13] == 0x00) {
                                bigEndian = false;
                            } else if (valBytes[10] == 0x4D && valBytes[11] == 0x4D && valBytes[12] == 0x00 && valBytes[13] == 0x2A) {
                                bigEndian = true;
                            }

                            long ifdOffset = bigEndian ? readIntBE(valBytes, 14) : readIntLE(valBytes, 14);
                            // The directory offset at byte 14 counts from the embedded header at
                            // byte 10, so a maker note at 5000 with offset 8 puts the directory at
                            // 5018.
                            state.nextIfdOffset = entry.valueOffset + 10 + ifdOffset;
                            // Passing !bigEndian lets this directory use a different byte order
                            // from the outer file; the caller keeps its own flag after the call
                            // returns.
                            parseDirectory(inputStream, state, entry.tag, entry.valueOffset + 2 + ifdOffset, MakerNoteType.NikonType3, !bigEndian, result, depth+1);
                        }
                    }
                }

                // Maker notes themselves emit no TiffEntry.
                continue;
            }
            else
            {
                // Pretty ugly code to retrieve all value types
                if(entry.type == 2) // String
                {
                    strValue = readAscii(entry, inputStream, isLittleEndian);
                }
                else
                {
                    // Types 1, 3 and 4 are read unsigned, types 6 to 9 through readRawValues, and
                    // 5, 10, 11 and 12 as doubles; type 0 matches none and leaves the list empty.
                    List values = new ArrayList();

                    if(entry.type == 5) // Unsigned rational
                        values.addAll(readUnsignedRationals(entry, inputStream, isLittleEndian));
                    else if(entry.type == 1 || entry.type == 3 || entry.type == 4)
                        values.addAll(readLongValues(entry, inputStream, isLittleEndian));
                    else if (entry.type == 6 || entry.type == 7 || entry.type == 8 || entry.type == 9) // Signed values
                        values.addAll(readRawValues(entry, inputStream, isLittleEndian));
                    else if (entry.type == 10) // Signed rational
                        values.addAll(readSignedRationals(entry, inputStream, isLittleEndian));
                    else if (entry.type == 11) // Floats
                        values.addAll(readFloats(entry, inputStream, isLittleEndian));
                    else if (entry.type == 12) // Doubles
                        values.addAll(readDoubles(entry, inputStream, isLittleEndian));

                    // At most 128 values are formatted, joined by single spaces: three shorts 8, 8
                    // and 8 give "8 8 8", and one rational 72/1 gives "72.0".
                    int elemCount = values.size();
                    if (elemCount > 128)
                        elemCount = 128;

                    if(elemCount == 1)
                    {
                        strValue = values.get(0).toString();
                    }
                    else if(elemCount > 1)
                    {

                        try
                        {
                            for (int i = 0; i < elemCount; i++)
                            {
                                if (i > 0)
                                    strValue += " ";

                                strValue += values.get(i).toString();
                            }
                        }
                        catch (Exception e)
                        {
                        }

                    }
                }
            }

            // Every ordinary tag yields one entry, even with an empty value, labelled with this
            // directory's parent tag and maker-note type.
            TiffEntry fileEntry = new TiffEntry();
            fileEntry.tag = entry.tag;
            fileEntry.value = strValue;
            fileEntry.parentTag = parentTag;
            fileEntry.ifdType = ifdType;
            result.add(fileEntry);
        }

        // Check if we can correct the length using the strip offsets
        if(stripOffsets != null && stripByteCounts != null)
        {
            // Offsets and counts pair by index, ignoring extra items in the longer list; a strip
            // at 1000 with 5000 bytes makes the length at least 6000.
            for(int i = 0, n = Math.min(stripOffsets.size(), stripByteCounts.size()); i < n; i++)
            {
                long offset = stripOffsets.get(i);
                long byteCount = stripByteCounts.get(i);
                if(offset + byteCount > state.length) state.length = offset + byteCount;
            }
        }

        // Check if we can correct the length using the tile offsets
        if(tileOffsets != null && tileByteCounts != null)
        {
            for(int i = 0, n = Math.min(tileOffsets.size(), tileByteCounts.size()); i < n; i++)
            {
                long offset = tileOffsets.get(i);
                long byteCount = tileByteCounts.get(i);
                if(offset + byteCount > state.length) state.length = offset + byteCount;
            }
        }

        // Check if we can correct the length using the free offsets
        if(freeOffsets != null && freeByteCounts != null)
        {
            for(int i = 0, n = Math.min(freeOffsets.size(), freeByteCounts.size()); i < n; i++)
            {
                long offset = freeOffsets.get(i);
                long byteCount = freeByteCounts.get(i);
                if(offset + byteCount > state.length) state.length = offset + byteCount;
            }
        }

        // Restore the next IFD offset
        state.nextIfdOffset = origNextIfdOffset;
    }

    /**
     * Returns the byte length spanned by the TIFF data at the stream's reset position and appends
     * every parsed TiffEntry to result; result is then searched for the preview tags, so entries
     * already in it take part too. An unrecognised byte-order mark returns 0.
     */
    public static long computeLength(InputStream inputStream, List result) throws IOException
    {
        ParseState state = new ParseState();

        // Only the byte-order mark is checked; the two bytes after it are not tested here.
        inputStream.reset();

        // Read header
        inputStream.read(headerBuffer, 0, 8);
        boolean isLittleEndian;
        // Check TIFF header
        if(headerBuffer[0] == 'I' && headerBuffer[1] == 'I')
        {
            isLittleEndian = true;
        }
        else if(headerBuffer[0] == 'M' && headerBuffer[1] == 'M')
        {
            isLittleEndian = false;
        }
        else
        {
            // Invalid header!
            return state.length;
        }

        // Read the initial offset
        state.nextIfdOffset = isLittleEndian ? readIntLE(headerBuffer,4) : readIntBE(headerBuffer,4);

        // Loop through the directories
        for(int dirIndex = 0; dirIndex < 32; dirIndex++) // Max 32 => prevent some insane images spamming
        {
            // Top-level directories chain through nextIfdOffset, at most 32 of them; depth 0 and
            // parent tag 0 mark them as top level.
            parseDirectory(inputStream, state, 0, 0, MakerNoteType.None, isLittleEndian, result, 0);
            if(state.nextIfdOffset == 0) break;
        }

        // JPG data length
        int jpgOffset = 0, jpgLength = 0;
        // Tags 513 and 514 give the embedded JPEG's offset and length; the last occurrence in
        // result wins, and a non-numeric value aborts the whole check, leaving the length
        // unchanged.
        try
        {
            for(TiffEntry entry : (List<TiffEntry>)result)
            {
                if(entry.tag == 513) { // JPEG offset
                    jpgOffset = Integer.parseInt(entry.value);
                } else if (entry.tag == 514) { // JPEG byte count
                    jpgLength = Integer.parseInt(entry.value);
                }
            }

            // A preview at 20000 with 50000 bytes makes the length at least 70000.
            if(jpgOffset + jpgLength > state.length) state.length = jpgOffset + jpgLength;
        } catch (Exception ignored) {}

        // Zero byte padding
        if(state.length % 2 != 0)
            state.length++;

        // After the padding step the length is always even: a computed 1001 is returned as 1002.
        return state.length;
    }

    /**
     * detect picks these entries by position 0 through 7, so inserting or reordering lines changes
     * which type it reports.
     */
    public TiffFileType()
    {
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "TIF", "TIFF images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "CR2", "Canon raw images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "ARW", "Sony raw images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "NEF", "Nikon raw images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "DCR", "Kodak raw images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "PEF", "Pentax raw images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "DNG", "Adobe Digital Negative images.", "image/tiff"));
        types.add(new FileType(this, 0,      true, false, 100000, true, R.drawable.camera_photo, "ORF", "Olympus raw images.", "image/tiff"));
    }

    /**
     * Returns the registered type matching the buffer's signature, or null. For TIFF byte-order
     * headers it starts from index 0 and refines by the marker after the header, then a two-byte
     * pattern searched in both byte orders so it matches either endianness, then vendor strings,
     * in that order so earlier matches win; an exception during refinement keeps the type chosen
     * so far. The four-byte signature in the else branch maps to index 7.
     */
    @Override
    public FileType detect(final byte[] buffer, final DiskReader reader, final long posOnDisk)
    {
        FileType result;

        // II 2A 00 or MM 00 2A
        if ((buffer[0] == 'I' && buffer[1] == 'I' && buffer[2] == 0x2A && buffer[3] == 0x00)
                || (buffer[0] == 'M' && buffer[1] == 'M' && buffer[2] == 0x00 && buffer[3] == 0x2A))
        {
            Log.d("FileTypeTiff", "Tiff detected. Processing...");

            result = null;

            try
            {
                // Index 0 stays the result when no later check matches.
                result = types.get(0);

                // Canon cr2 has "CR\x02" after basic Tiff-header
                if(buffer[8] == 'C' && buffer[9] == 'R' && buffer[10] == 0x02)
                    result = types.get(1);
                else if(indexOf(buffer, new byte[]{0x12, (byte)0xC6}, 0, 512) >= 0 || indexOf(buffer, new byte[]{(byte)0xC6, 0x12}, 0, 512) >= 0)
                    result = types.get(6);
                else if(indexOf(buffer, "SONY", 0, 512) >= 0)
                    result = types.get(2);
                else if(indexOf(buffer, "NIKON", 0, 512) >= 0)
                    result = types.get(3);
                else if(indexOf(buffer, "KODAK", 0, 512) >= 0)
                    result = types.get(4);
                else if(indexOf(buffer, "PENTAX", 0, 512) >= 0)
                    result = types.get(5);
            }
            catch(Exception e2) {
            }
        }
        else
        {
            // Olympus raw: "IIRO"
            result = (buffer[0] == 'I' && buffer[1] == 'I' && buffer[2] == 'R' && buffer[3] == 'O') ? types.get(7) : null;
        }

        return result;
    }

    /**
     * Builds a text summary under the key "info": size always, then model, date and dimensions
     * when parsing succeeds. The date is the first of tags 36867, 36868 and 306 in parse order,
     * not a preference among them. Failures call clearPreview but the text gathered so far is
     * still returned.
     */
    @Override
    public Bundle getInfo(final DiskReader reader, final RecoveredFile file)
    {
        Bundle bundle = new Bundle();
        StringBuilder sb = new StringBuilder();

        sb.append("File size: ");
        sb.append(Long.toString(file.getSize()));
        sb.append(" bytes");

        try
        {
            decodeDimensions(null);
            // Parsing and preview decoding hold the reader's lock, so other code synchronizing on
            // the same reader cannot interleave its reads.
            synchronized (reader)
            {
                try
                {
                    TiffEntry date = null;
                    int jpgOffset = 0, jpgLength = 0;
                    int width = 0, height = 0;

                    List result = new ArrayList();
                    // The stream is limited to the recorded file size, unlike loadMetadata, which
                    // reads to the end of the disk.
                    DiskInputStream diskInputStream = new DiskInputStream(reader, file.getOffset(), file.getSize());
                    computeLength(diskInputStream, result);

                    for(TiffEntry entry : (List<TiffEntry>)result)
                    {
                        if(entry.tag == 272) { // Model
                            sb.append("\nCamera model: ");
                            sb.append(entry.value);
                        } else if(entry.tag == 36867) { // DateTimeOriginal
                            if(date == null) date = entry;
                        } else if(entry.tag == 36868) { // DateTimeDigitized
                            if(date == null) date = entry;
                        } else if(entry.tag == 306) { // DateTime
                            if(date == null) date = entry;
                        } else if(entry.tag == 513) { // JPEG offset
                            jpgOffset = Integer.parseInt(entry.value);
                        } else if (entry.tag == 514) { // JPEG byte count
                            jpgLength = Integer.parseInt(entry.value);
                        } else if (entry.tag == 256) { // Image width
                            width = Integer.parseInt(entry.value);
                        } else if (entry.tag == 257) { // Image height
                            height = Integer.parseInt(entry.value);
                        }
                    }

                    if(date != null)
                    {
                        sb.append("\nDate/time: ");
                        sb.append(date.value);
                    }
                    // Printed as width, a multiplication sign, then height, for example 4000×3000;
                    // if either is zero the line is left out.
                    if(width > 0 && height > 0)
                    {
                        sb.append("\nDimensions: ");
                        sb.append(Integer.toString(width));
                        sb.append("\u00d7");
                        sb.append(Integer.toString(height));
                    }

                    // Load the embedded JPEG preview
                    if(jpgOffset > 0 && jpgLength > 0 && jpgLength < 5000000)
                    {
                        // The preview offset counts from the file start, and decoding is attempted
                        // only for previews under 5,000,000 bytes.
                        diskInputStream = new DiskInputStream(reader, file.getOffset() + jpgOffset, jpgLength);
                        decodeDimensions(diskInputStream);
                    }
                }
                catch (Exception e1)
                {
                    clearPreview();
                }
            }
        }
        catch (Exception ignored) {}

        bundle.putString("info", sb.toString());
        return bundle;
    }

    /**
     * Sets the recovered file's size to the computed TIFF length and its date from the first date
     * tag found. Since the size is not known yet, the stream runs from the file's offset to the
     * end of the disk. An error is logged and stops any further updates.
     */
    @Override
    public void loadMetadata(final DiskReader reader, final RecoveredFile recoveredFile)
    {
        try
        {
            List result = new ArrayList();
            DiskInputStream diskInputStream = new DiskInputStream(reader, recoveredFile.getOffset(), reader.getSize() - recoveredFile.getOffset());
            recoveredFile.setSize(computeLength(diskInputStream, result));

            TiffEntry dateTaken = null;
            for(TiffEntry entry : (List<TiffEntry>)result)
            {
                if (entry.tag == 36867) { // DateTimeOriginal
                    if(dateTaken == null) dateTaken = entry;
                } else if (entry.tag == 36868) { // DateTimeDigitized
                    if(dateTaken == null) dateTaken = entry;
                } else if (entry.tag == 306) { // DateTime
                    if(dateTaken == null) dateTaken = entry;
                }
            }

            // Every colon becomes a dash, in the time as well as the date: YYYY:MM:DD hh:mm:ss
            // becomes YYYY-MM-DD hh-mm-ss.
            if(dateTaken != null)
                recoveredFile.setDate(dateTaken.value.replace(":","-"));
        }
        catch (Exception e)
        {
            Log.e("FileTypeTiff", "Error processing TIFF:");
            e.printStackTrace();
        }
    }
}
