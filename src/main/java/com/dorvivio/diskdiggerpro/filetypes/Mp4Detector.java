/*
 * Recognises MP4-family files by "ftyp" at header offset 4, then measures them by walking
 * consecutive top-level atoms. Each atom starts with a 4-byte big-endian size and a 4-byte name;
 * the walk adds sizes while the name is in a fixed list and skips each body. loadMetadata keeps
 * the measured size only when both "moov" and "mdat" were seen; otherwise it sets size 0 and
 * increments a static counter shared by every instance. getInfo reports only the size, since these
 * files get no preview.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Mp4Detector extends FileTypeBase
{
    /**
     * Only these names continue the atom walk; the first name not listed ends it.
     */
    String[] atomNames = {
        "ftyp", "moov", "mdat" , "mvhd", "trak", "udta", "meta", "mdia", "minf", "stbl", "tkhd", "mdhd", "stsd", "stsc",
        "stts", "ctts", "stco", "co64", "free", "skip", "wide", "stss", "stsz", "chpl", "pdin", "ilst", "auth", "titl",
        "dscp", "cprt", "text", "tx3g"};

    /**
     * Counts candidates rejected in loadMetadata since the last resetInvalidCount call.
     */
    private static int invalidCount = 0;

    public static int getInvalidCount()
    {
        return invalidCount;
    }
    public static void resetInvalidCount() { invalidCount = 0; }

    public Mp4Detector()
    {
        types.add(new FileType(this, 2, true, false, 100000, false,
                R.drawable.video_generic, "MP4", "MP4/M4V/M4A/3GP/MOV audio/video.", "video/mp4"));
    }

    /**
     * Returns the summed sizes of consecutive recognised atoms from pos and appends each name to
     * atoms. For example, ftyp of 24 bytes, moov of 1000 and mdat of 50000 followed by unknown
     * bytes give 51024. Any read failure is caught and the sum so far is returned.
     */
    public int countAtomBytes(DiskReader diskReader, long pos, List atoms)
    {
        int bytes = 0;
        try
        {
            diskReader.seek(pos);

            boolean isValid = true;
            while (isValid)
            {
                diskReader.read(headerBuffer, 0, 4);
                long atomSize = readIntBE(headerBuffer, 0);

                diskReader.read(headerBuffer, 0, 4);
                // The name is built with the platform default charset and compared exactly, so
                // case matters.
                String atom = new String(headerBuffer, 0, 4);
                boolean foundAtom = false;

                for (int i = 0; i < atomNames.length; i++)
                {
                    if (atom.equals(atomNames[i]))
                    {
                        foundAtom = true;
                        break;
                    }
                }

                if (foundAtom)
                {
                    atoms.add(atom);
                    bytes += atomSize;
                    long amountToAdvance = atomSize - 8;
                    // A size of 8 or less skips nothing, so the next header is read straight after
                    // this one.
                    if (amountToAdvance > 0)
                        diskReader.advance(amountToAdvance);
                }
                else
                    break;
            }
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
        // "ftyp" sits at offset 4, as the name of the first atom after its 4-byte size.
        if (headerBuff[4] == 'f' && headerBuff[5] == 't' &&
            headerBuff[6] == 'y' && headerBuff[7] == 'p')
        {
            match = types.get(0);
            try
            {
                // The brand at bytes 8 to 11 is only logged; it has no effect on the match.
                Log.d("FileTypeMp4", "Mp4 detected! ftyp: " + new String(headerBuff, 8, 4, "ASCII").trim().toLowerCase(Locale.ENGLISH));
            }
            catch (Exception ex)
            {

            }
        }

        return match;
    }

    @Override
    public void loadMetadata(DiskReader diskReader, RecoveredFile rf)
    {
        List atoms = new ArrayList();
        // The size is set before validation and cleared to 0 below if the key atoms are missing.
        rf.setSize(countAtomBytes(diskReader, rf.getOffset(), atoms));
        if (atoms.contains("moov") && atoms.contains("mdat"))
        {
            //Looks good
        }
        else
        {
            rf.setSize(0);
            invalidCount++;
        }
    }
}
