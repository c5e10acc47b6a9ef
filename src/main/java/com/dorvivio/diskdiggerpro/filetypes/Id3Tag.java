/*
 * Parses an ID3 tag whose header starts at a given disk position, then reads its frames one after
 * another from the reader's current position. Reading stops when the summed frame sizes reach the
 * tag size or a frame comes back with size zero. The version byte picks the frame reader: 4 and
 * above use Id3v24Frame, lower versions use Id3v23Frame. Each frame constructor consumes bytes
 * from the shared reader, so the 10-byte header and any extended header must be read first.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Id3Tag
{
    public byte flags;
    public int version;
    public int revision;
    public int size;

    public List<Id3Frame> frames;

    final Mp3FileType owner;

    public Id3Tag(Mp3FileType owner)
    {
        this.owner = owner;
        version = 0;
        revision = 0;
        flags = 0;
        size = 0;
    }

    public void parse(DiskReader diskReader, long pos) throws IOException
    {
        byte[] buff = new byte[1024];

        frames = new ArrayList();
        diskReader.seek(pos);
        diskReader.read(buff, 0, 10);

        //49 44 33 03 00 00 00 00 00 00
        if (buff[0] != 'I' || buff[1] != 'D' || buff[2] != '3')
            throw new RuntimeException("Incorrect file type");

        version = buff[3];
        revision = buff[4];
        flags = buff[5];
        size = Mp3FileType.readSynchsafeInt(buff, 6, 4);

        // Capping the size bounds how many frames the loop below can read.
        if (size > 5000000)
            size = 5000000;

        int skipped = 0;
        // Flag bit 0x40 marks an extended header, which is skipped without being parsed.
        if ((flags & 0x40) != 0)
        {
            diskReader.read(buff, 0, 4);
            int bytes;
            // From version 4 the size counts its own four bytes, which are already read.
            if (version >= 4)
                bytes = Mp3FileType.readSynchsafeInt(buff, 0, 4) - 4;
            else
                bytes = (int)FileTypeBase.readIntBE(buff, 0);
            // A negative or implausible length abandons the parse and leaves frames empty.
            if (bytes < 0 || bytes > 10000000)
                return;
            diskReader.advance(bytes);
        }

        Id3Frame frame;
        while (skipped < size)
        {
            if (version >= 4)
                frame = new Id3v24Frame(owner, diskReader);
            else
                frame = new Id3v23Frame(owner, diskReader);

            // A zero size comes from a header whose ID holds a zero byte, such as padding, and
            // ends the frame list.
            if (frame.size == 0)
                break;

            frames.add(frame);
            // Each frame counts its 10 header bytes plus its body, so a 100-byte frame adds 110.
            skipped += frame.size + 10;
        }
    }
}
