/*
 * Recognises WAVE audio by "RIFF" at the start and "WAVE" as the form type at bytes 8 to 11. The
 * size is the little-endian RIFF length at offset 4 plus the 8 bytes of the "RIFF" tag and length
 * field. getInfo reports only that size.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.util.Locale;

public class WavDetector extends FileTypeBase
{
    public WavDetector()
    {
        types.add(new FileType(this, 3, true, false, 10000, true,
                R.drawable.audio_generic, "WAV", "Wave audio recordings.", "audio/wav"));
    }

    public long readRiffSize(DiskReader diskReader, long pos)
    {
        long bytes = 0;
        try
        {
            diskReader.seek(pos);
            // If the read fails, bytes stays 0 and the file gets size 0.
            diskReader.read(headerBuffer, 0, 16);
            // The length is read as unsigned, so recordings over 2 GB keep their size.
            bytes = readIntLE(headerBuffer, 4) + 8;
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
            synchronized (diskReader)
            {
                try
                {
                    info += "\n(Cannot preview audio/video files)";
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
        FileType match = null;
        if (headerBuff[0] == 'R' &&
                headerBuff[1] == 'I' &&
                headerBuff[2] == 'F' &&
                headerBuff[3] == 'F')
        {
            try
            {
                // The form type is trimmed and lowercased before comparing, and any RIFF form
                // other than "wave" returns null.
                String riffType = new String(headerBuff, 8, 4, "ASCII").trim().toLowerCase(Locale.ENGLISH);
                Log.d("FileTypeRiff", "RIFF detected! type: " + riffType);

                if (riffType.equals("wave"))
                    match = types.get(0);
            }
            catch (Exception e)
            {

            }
        }

        return match;
    }

    @Override
    public void loadMetadata(DiskReader diskReader, RecoveredFile rf)
    {
        long size = readRiffSize(diskReader, rf.getOffset());
        rf.setSize(size);
    }
}
