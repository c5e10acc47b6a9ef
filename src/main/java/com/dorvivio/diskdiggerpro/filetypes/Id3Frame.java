package com.dorvivio.diskdiggerpro.filetypes;

import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One ID3 frame; start is the position of its 10-byte header, captured before the subclass reads
 * it.
 */
public class Id3Frame
{
    public String frameId;
    public long size;
    public int flags;
    public String mimeType;
    public String description;

    public byte[] data;

    public long start;
    public long textEnd;
    public long remaining;

    final Mp3FileType owner;

    public Id3Frame(Mp3FileType owner, DiskReader diskReader)
    {
        this.owner = owner;
        frameId = "";
        size = 0;
        flags = 0;
        start = diskReader.getPosition();
    }

    /**
     * Reads the APIC text fields, then skips the rest of the frame so the reader ends at the next
     * frame header.
     */
    protected void readPictureFrame(DiskReader diskReader) throws IOException
    {
        long startPos = diskReader.getPosition();
        byte[] buff = new byte[4];

        diskReader.read(buff, 0, 1);
        byte textEncoding = buff[0];

        mimeType = "";
        // Each text field is null-terminated and capped at 10,000 characters; the MIME type is
        // read one byte at a time.
        for (int i = 0;i < 10000;i++)
        {
            diskReader.read(buff, 0, 1);
            if (buff[0] == 0)
                break;
            mimeType +=(char)buff[0];
        }

        diskReader.read(buff, 0, 1);
        byte pictureType = buff[0];

        // The description is in the frame's text encoding; UTF-16 (encodings 1 and 2) takes two
        // bytes a character and ends with two zero bytes.
        int charSize = (textEncoding == 1 || textEncoding == 2) ? 2 : 1;
        ByteArrayOutputStream descriptionBytes = new ByteArrayOutputStream();
        descriptionBytes.write(textEncoding);
        for (int i = 0;i < 10000;i++)
        {
            diskReader.read(buff, 0, charSize);
            if (buff[0] == 0 && buff[charSize - 1] == 0)
                break;
            descriptionBytes.write(buff, 0, charSize);
        }
        description = Mp3FileType.decodeText(descriptionBytes.toByteArray());

        textEnd = diskReader.getPosition();
        // Bytes left in the frame measured from its header start, so the 10 header bytes are added
        // back.
        remaining = size + 10 - (textEnd - start);

        // Skips the picture data: payload size minus what the text fields consumed since the
        // payload began.
        diskReader.advance(size - (textEnd - startPos));
    }
}
