/*
 * Recognises RAR archives by the 7-byte signature "Rar!" 1A 07 00 and measures them by walking
 * block headers. Each header starts with a little-endian CRC, a type byte, flags and size. Types
 * 0x72 to 0x78 add their size plus any extra data size flagged by 0x8000, and their remaining
 * bytes are skipped. The walk ends at the end block of type 0x7B with CRC 0x3DC4 or at any other
 * type, and the total becomes the file size.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

public class RarDetector extends FileTypeBase
{

    public RarDetector()
    {
        types.add(new FileType(this, 4, true, false, 0, true,
                R.drawable.package_generic, "RAR", "RAR archives.", "application/x-rar-compressed"));
    }

    public int scanBlocks(DiskReader diskReader, long pos)
    {
        int bytes = 0;
        try
        {
            diskReader.seek(pos);

            boolean isValid = true;
            while (isValid)
            {
                // The signature itself parses as a block: CRC 0x6152, type 0x72, flags 0x1A21 and
                // size 7, so it adds 7 and skips nothing.
                diskReader.read(headerBuffer, 0, 7);
                int headCrc = readShortLE(headerBuffer, 0);
                int headType = headerBuffer[2];
                int flags = readShortLE(headerBuffer, 3);
                long headSize = readShortLE(headerBuffer, 5);
                long addSize = 0;

                // The end block adds only its 7 base bytes and stops the walk.
                if (headType == 0x7B && headCrc == 0x3DC4) {
                    bytes += 7;
                    isValid = false;
                } else if (headType >= 0x72 && headType <= 0x78) {
                    // addSize first holds the extra data length, then the count of header bytes
                    // already read (11 or 7). A size of 50 with 1000 extra bytes adds 1050 and
                    // skips 1039.
                    if ((flags & 0x8000) != 0) {
                        diskReader.read(headerBuffer, 0, 4);
                        addSize = readIntLE(headerBuffer, 0);
                        headSize += addSize;
                        addSize = 11;
                    } else
                        addSize = 7;
                    bytes += headSize;

                    // A size smaller than the bytes already read stops the walk, with that size
                    // already counted.
                    if (headSize - addSize < 0)
                        isValid = false;
                    else
                        diskReader.advance(headSize - addSize);
                } else
                    break;
            }
        }
        catch (Exception e)
        {
            // On a read failure the blocks counted so far are returned.
            e.printStackTrace();
        }

        return bytes;
    }

    @Override
    public Bundle getInfo(DiskReader diskReader, RecoveredFile rf)
    {
        Bundle data = new Bundle();

        String info = "File size: " + Long.toString(rf.getSize()) + " bytes";

        try
        {
            decodeDimensions(null);
            info += "\n(Preview unavailable)";
        }
        catch (Exception e)
        {

        }

        data.putString("info", info);
        return data;
    }

    @Override
    public FileType detect(byte[] headerBuff, DiskReader diskReader, long startPos)
    {
        FileType match = null;
        if (headerBuff[0] == 'R' &&
                headerBuff[1] == 'a' &&
                headerBuff[2] == 'r' &&
                headerBuff[3] == '!' &&
                headerBuff[4] == 0x1A &&
                headerBuff[5] == 0x07 &&
                headerBuff[6] == 0x00)
        {
            Log.d("FileTypeRar", "Rar detected...");
            match = types.get(0);
        }

        return match;
    }

    @Override
    public void loadMetadata(DiskReader diskReader, RecoveredFile rf)
    {
        int amountRead = scanBlocks(diskReader, rf.getOffset());

        rf.setSize(amountRead);
    }
}
