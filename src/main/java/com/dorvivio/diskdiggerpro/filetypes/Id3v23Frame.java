/*
 * Reads one version 2.3 ID3 frame from the reader's current position: a four-byte ID, a plain
 * big-endian 32-bit size and two flag bytes. Picture frames go to readPictureFrame; other bodies
 * under 10,000 bytes are kept in data, and larger ones are skipped.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;

public class Id3v23Frame extends Id3Frame
{
    final Mp3FileType owner;

    public Id3v23Frame(Mp3FileType owner, DiskReader diskReader) throws IOException
    {
        super(owner, diskReader);
        this.owner = owner;
        byte[] buff = new byte[10];
        diskReader.read(buff, 0, 10);

        // A zero byte in the ID returns with size still 0, which Id3Tag takes as the end of the
        // frames.
        if (buff[0] == 0 || buff[1] == 0 || buff[2] == 0 || buff[3] == 0)
            return;

        try
        {
            frameId = new String(buff, 0, 4, "ASCII");
        }
        catch (Exception ex)
        {

        }
        // Version 2.3 sizes are plain big-endian, unlike the synchsafe sizes of version 2.4
        // frames.
        size = FileTypeBase.readIntBE(buff, 4);
        flags = ((buff[8] & 0xFF) << 8) | (buff[9] & 0xFF);
        if (frameId.equals("APIC"))
            readPictureFrame(diskReader);
        else
        {
            if (size < 10000) {
                data = new byte[(int)size];
                diskReader.read(data, 0, (int)size);
            }
            else
                diskReader.advance(size);
        }
    }
}
