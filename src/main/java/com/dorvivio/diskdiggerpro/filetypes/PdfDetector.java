/*
 * Recognises PDFs by "%PDF-" at the start and estimates their length in one of two ways. It first
 * reads the opening 2048 bytes for a "Linearized" or "Illustrator" dictionary and takes the number
 * after "/L" as the length when it lies between 1 and 50,000,000. The same buffer supplies a
 * "/Title(" string for the file's title. Without a usable length, it scans forward for "%EOF"
 * through a sliding window of at most 8192 half-buffer steps, and the result always ends in
 * rf.setSize.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.util.Arrays;

public class PdfDetector extends FileTypeBase
{
    /**
     * Bytes read for the header search; the "%EOF" scan works in halves of this amount.
     */
    int headerSize = 2048;

    public PdfDetector()
    {
        types.add(new FileType(this, 4,true, false, 0, true,
                R.drawable.doc_generic, "PDF","Adobe PDF document.","application/pdf" ));
    }

    @Override
    public Bundle getInfo(DiskReader diskReader, RecoveredFile rf)
    {
        Bundle data = new Bundle();

        String info = "File size: " + Long.toString(rf.getSize()) + " bytes";

        try
        {
            decodeDimensions(null);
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
        if (headerBuff[0] == '%' &&
                headerBuff[1] == 'P' &&
                headerBuff[2] == 'D' &&
                headerBuff[3] == 'F' &&
                headerBuff[4] == '-')
        {
            match = types.get(0);
            Log.d("FileTypePdf", "Pdf detected. Processing...");
        }

        return match;
    }

    @Override
    public void loadMetadata(DiskReader diskReader, RecoveredFile rf)
    {
        measurePdf(diskReader, rf);
    }


    public void measurePdf(DiskReader diskReader, RecoveredFile rf)
    {
        int amountRead = 0;
        int streamLenFrom = -1;
        int streamLenTo = -1;
        boolean needsScan = true;

        try
        {
            diskReader.seek(rf.getOffset());
            Arrays.fill(headerBuffer, (byte)0);
            diskReader.read(headerBuffer, 0, headerSize);
            int pos = indexOf(headerBuffer, "Linearized", 10, headerSize-32);
            if (pos == -1)
                pos = indexOf(headerBuffer, "Illustrator", 10, headerSize-32);
            if (pos != -1)
            {
                // The number sits between "/L" and the next "/", e.g. "/L 123456/" yields "
                // 123456", which is trimmed and parsed to 123456.
                streamLenFrom = indexOf(headerBuffer, "/L", pos + 10, headerSize - 32);
                if (streamLenFrom != -1)
                {
                    streamLenTo = indexOf(headerBuffer, "/", streamLenFrom + 2, headerSize - 32);
                    if (streamLenTo != -1) {
                        needsScan = true;
                        try
                        {
                            String withSpace = new String(headerBuffer, streamLenFrom + 2, streamLenTo - (streamLenFrom + 2));
                            amountRead = Integer.parseInt(withSpace.trim());
                            // Only a length in this range skips the scan; zero, negative or huge
                            // values fall through to the "%EOF" search.
                            if (amountRead > 0 && amountRead < 50000000)
                                needsScan = false;
                        }
                        catch (Exception ex)
                        {
                            amountRead = 0;
                        }
                    }
                }
            }

            // The title is cut from the raw bytes with the default charset, with no handling of
            // escapes or encodings.
            pos = indexOf(headerBuffer, "/Title(", 0, headerBuffer.length - 100);
            if (pos >= 0)
            {
                int end = pos + 7;
                // The closing ')' must appear within the window, so a kept title is at most 114
                // bytes; without it no title is set.
                while (headerBuffer[end] != ')' && (end - pos) <= 120)
                    end++;

                String title;
                if (headerBuffer[end] == ')')
                {
                    title = new String(headerBuffer, pos + 7, end - pos - 7);
                    rf.setTitle(title);
                }
            }

            if (!needsScan)
            {
                rf.setSize(amountRead);
                return;
            }
        }
        catch (Exception ex)
        {
            // A failure here ends the measuring with whatever amountRead held, often 0.
            ex.printStackTrace();
            rf.setSize(amountRead);
            return;
        }

        try
        {
            // The cap bounds the scan to 8192 × 1024 = 8,388,608 bytes, which becomes the size
            // when no marker is found.
            final int maxBlocks = 8192;
            int blocksScanned = 0;

            int pos;

            amountRead = 0;
            diskReader.seek(rf.getOffset());
            Arrays.fill(headerBuffer, (byte)0);
            int bufferSize = headerSize / 2;

            byte[] eofMatch = new byte[4];
            eofMatch[0] = '%';
            eofMatch[1] = 'E';
            eofMatch[2] = 'O';
            eofMatch[3] = 'F';

            // Slide through the file half a buffer at a time, looking for the %EOF marker
            do
            {
                // Moving the upper half down before each read keeps the previous bytes, and
                // starting the search at bufferSize - 5 finds a marker split across two reads.
                System.arraycopy(headerBuffer, bufferSize, headerBuffer, 0, bufferSize);
                diskReader.read(headerBuffer, bufferSize, bufferSize);
                pos = indexOf(headerBuffer, eofMatch, bufferSize - 5, headerSize);
                if (pos >= 0)
                {
                    // amountRead counts bytes before the upper half, so a marker at index 1100
                    // adds 1100 - 1024 + 4 + 2 = 82, the extra 2 covering a line ending after
                    // "%EOF".
                    amountRead += pos - bufferSize + eofMatch.length + 2;
                    break;
                }
                else
                    blocksScanned++;

                // Reached only when no marker was found, so the whole new half counts toward the
                // size.
                amountRead += bufferSize;
            }
            while (blocksScanned < maxBlocks);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        rf.setSize(amountRead);
    }
}
