/*
 * Recognises PNGs by the 0x89 "PNG" signature and measures them by walking chunks after the 8-byte
 * signature. Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC;
 * the first chunk must be IHDR, and the walk ends after IEND or at an implausible type or length.
 * The measured size bounds a DiskInputStream that getInfo and getThumbnail decode, and only files
 * under 5,000,000 bytes are decoded.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

public class PngDetector extends FileTypeBase
{

    public PngDetector()
    {
        //This format is commonly used for images on web pages
        types.add(new FileType(this, 0, true, false, 0, false,
                R.drawable.image_generic2, "PNG", "Images commonly found in web pages.", "image/png"));
    }

    /**
     * The result is 8 plus 12 + length per chunk, e.g. IHDR (13), IDAT (1000) and IEND (0) give 8
     * + 25 + 1012 + 12 = 1057. A first chunk other than IHDR returns 16, and read failures return
     * the bytes counted so far.
     */
    public int scanChunks(DiskReader diskReader, long pos)
    {
        int bytes = 0;
        try
        {
            byte[] chunk = new byte[4];
            diskReader.seek(pos);
            diskReader.read(headerBuffer, 0, 8);
            bytes += 8;

            boolean isFirst = true;
            do
            {
                diskReader.read(chunk, 0, 4);
                bytes += 4;
                long chunkLen = readIntBE(chunk, 0);

                diskReader.read(chunk, 0, 4);
                bytes += 4;

                if (isFirst)
                {
                    if (chunk[0] == 'I' && chunk[1] == 'H' && chunk[2] == 'D' && chunk[3] == 'R')
                        isFirst = false;
                    else
                        break;
                }
                else
                {
                    // The 'A' to 'z' range also admits the six characters between 'Z' and 'a'.
                    if (chunk[0] < 'A' || chunk[0] > 'z'  ||
                            chunk[1] < 'A' || chunk[1] > 'z'  ||
                            chunk[2] < 'A' || chunk[2] > 'z'  ||
                            chunk[3] < 'A' || chunk[3] > 'z' )
                        break;
                }
                // A stop here still keeps the 8 length and type bytes already counted.
                if (chunkLen > 10000000)
                    break;
                if (chunkLen > 0)
                {
                    diskReader.advance(chunkLen);
                    bytes += chunkLen;
                }

                // The CRC is skipped without being checked.
                diskReader.advance(4);
                bytes += 4;
            }
            while (chunk[0] != 'I' || chunk[1] != 'E' || chunk[2] != 'N' || chunk[3] != 'D');
        }
        catch (Exception e)
        {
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
            // Holding the reader's lock stops other threads that lock it from moving its position
            // while the stream decodes.
            synchronized (diskReader)
            {
                try
                {
                    String dimensions = "";
                    if (rf.getSize() < 5000000)
                        dimensions = decodeDimensions(new DiskInputStream(diskReader, rf.getOffset(), rf.getSize()));

                    // Dimensions are shown only when decoding returned text and a preview exists;
                    // any other case reports no preview.
                    if (dimensions.length() > 0 && getPreview() != null)
                        info += "\nDimensions: " + dimensions;
                    else
                        info += "\n(Preview unavailable)";
                }
                catch (Exception e)
                {
                    clearPreview();
                }

            }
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
        if (headerBuff[0] == (byte) 0x89 &&
                headerBuff[1] == 'P' &&
                headerBuff[2] == 'N' &&
                headerBuff[3] == 'G'
                )
            return types.get(0);

        return null;
    }

    @Override
    public void loadMetadata(DiskReader diskReader, RecoveredFile rf)
    {
        int bytesRead = scanChunks(diskReader, rf.getOffset());
        rf.setSize(bytesRead);
    }

    @Override
    public Bitmap getThumbnail(DiskReader diskReader, RecoveredFile rf)
    {
        Bitmap bmp = null;
        try
        {
            // Files of 5,000,000 bytes or more return null rather than being decoded.
            synchronized (diskReader)
            {
                if (rf.getSize() < 5000000)
                    bmp = decodeBitmap(new DiskInputStream(diskReader, rf.getOffset(), rf.getSize()));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bmp;
    }

}
