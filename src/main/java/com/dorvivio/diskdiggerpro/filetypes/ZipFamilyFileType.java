/*
 * Recognises ZIP-based formats in raw disk data and measures how long a recovered archive is.
 * detect first checks the local file header signature, then looks for an OpenDocument or EPUB
 * mimetype string in the header bytes, and otherwise walks up to 64 entry names with
 * scanZipEntries to tell Office, XPS, APK and S-Note packages apart from a plain ZIP. loadMetadata
 * and getInfo reuse the same record walk to size the file and to list its first entry names.
 * scanZipEntries and findSignature both use the inherited headerBuffer and move the reader's
 * position, so calls on a shared reader must not interleave.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZipFamilyFileType extends FileTypeBase
{
    /**
     * Each FILE_ value is an index into types, so it must match the order in which the constructor
     * adds the entries.
     */
    public static final int FILE_ZIP = 0;
    public static final int FILE_WORD = 1;
    public static final int FILE_EXCEL = 2;
    public static final int FILE_POWERPOINT = 3;
    public static final int FILE_XPS = 4;
    public static final int FILE_ODT = 5;
    public static final int FILE_ODS = 6;
    public static final int FILE_ODP = 7;
    public static final int FILE_ODG = 8;
    public static final int FILE_APK = 9;
    public static final int FILE_EPUB = 10;
    public static final int FILE_SNB = 11;

    /*
        Local file header fields:
        Fields are stored sequentially, one after another. All integers are unsigned, stored in little-endian format.
        Bytes Content
        4 Signature (0x04034b50, "PK\003\004")
        2 Minimum version needed to extract
        2 General purpose bit flag (if bit 3 set, a data descriptor follows the compressed data)
        2 Compression method
        2 File last modification time
        2 File last modification date
        4 CRC-32 checksum
        4 Compressed size
        4 Uncompressed size
        2 Filename length
        2 Extra field length
        After the header, the filename and extra field follow as specified by the 'filename length' and 'extra field length' entries above.
     */

    private final int LOCAL_SIG = 0x04034B50;
    /**
     * The central directory file header signature, the bytes "PK\001\002" read little-endian.
     */
    private final int CENTRAL_SIG = 0x02014B50;

    /**
     * Registers twelve types, one per FILE_ constant and in the same order, so that
     * types.get(FILE_x) returns the matching format.
     */
    public ZipFamilyFileType()
    {
        types.add(new FileType(this, 4, true, false, 0, true, R.drawable.package_generic, "ZIP", "Compressed archives.",
                "application/zip"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "DOCX", "Microsoft Word documents.",
                "application/msword"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "XLSX", "Microsoft Excel spreadsheets.",
                "application/excel"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.presentation, "PPTX",
                "Microsoft PowerPoint presentations.", "application/powerpoint"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "XPS", "Microsoft XPS documents.",
                "application/msword"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "ODT", "OpenDocument Text.",
                "application/vnd.oasis.opendocument.text"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "ODS", "OpenDocument Spreadsheet.",
                "application/vnd.oasis.opendocument.spreadsheet"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.presentation, "ODP", "OpenDocument Presentation.",
                "application/vnd.oasis.opendocument.presentation"));
        types.add(new FileType(this, 0, true, false, 0, true, R.drawable.image_generic, "ODG", "OpenDocument Graphics.",
                "application/vnd.oasis.opendocument.graphics"));
        types.add(new FileType(this, 4, true, false, 0, true, R.drawable.text_generic, "APK", "Android application.",
                "application/vnd.android.package-archive"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "EPUB", "Electronic publication.",
                "application/epub+zip"));
        types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "SNB", "Exported S-Note file.",
                "application/snb"));
    }

    @Override
    public FileType detect(byte[] header, DiskReader reader, long sector)
    {
        // Only data that opens with a local file header is considered; anything else returns null
        // at once.
        if (header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4)
        {
            FileType ft = null;
            // Any exception before the final assignment leaves ft null, so detection reports no
            // match rather than a half-decided type.
            try
            {
                Log.d("FileTypeZip", "Zip detected. Processing...");

                FileType fileType = null;

                // OpenDocument and EPUB packages store an uncompressed mimetype entry first, so
                // its text shows up in the header bytes without a full walk of the archive.
                if (indexOf(header, "opendocument.text", 0, header.length) > 0)
                    fileType = types.get(FILE_ODT);
                else if (indexOf(header, "opendocument.spreadsheet", 0, header.length) > 0)
                    fileType = types.get(FILE_ODS);
                else if (indexOf(header, "opendocument.presentation", 0, header.length) > 0)
                    fileType = types.get(FILE_ODP);
                else if (indexOf(header, "opendocument.graphics", 0, header.length) > 0)
                    fileType = types.get(FILE_ODG);
                else if (indexOf(header, "application/epub", 0, header.length) > 0)
                    fileType = types.get(FILE_EPUB);

                if (fileType == null)
                {
                    fileType = types.get(FILE_ZIP);
                    List<String> fileNames = new ArrayList<>();
                    // Capping the walk at 64 names keeps detection from reading through a large
                    // archive. The return value is ignored here, since only the collected names
                    // matter.
                    scanZipEntries(reader, sector, fileNames, 64);

                    // The first matching name wins: an archive holding both word/document.xml and
                    // AndroidManifest.xml is reported as DOCX. If none match, the type stays ZIP.
                    if (fileNames.contains("word/document.xml"))
                        fileType = types.get(FILE_WORD);
                    else if (fileNames.contains("xl/workbook.xml"))
                        fileType = types.get(FILE_EXCEL);
                    else if (fileNames.contains("ppt/presentation.xml"))
                        fileType = types.get(FILE_POWERPOINT);
                    else if (fileNames.contains("FixedDocSeq.fdseq"))
                        fileType = types.get(FILE_XPS);
                    else if (fileNames.contains("AndroidManifest.xml"))
                        fileType = types.get(FILE_APK);
                    else if (fileNames.contains("snote/snote.xml"))
                        fileType = types.get(FILE_SNB);
                }

                ft = fileType;
            }
            catch (Exception e)
            {
            }

            return ft;
        }

        return null;
    }

    @Override
    public void loadMetadata(DiskReader reader, RecoveredFile file)
    {
        // A scan that never reaches a central directory entry or an end record returns 0, so the
        // file's size becomes 0.
        int fileSize = scanZipEntries(reader, file.getOffset(), null, 0);
        file.setSize(fileSize);
    }

    @Override
    public Bundle getInfo(DiskReader reader, RecoveredFile file)
    {
        Bundle extras = new Bundle();

        String info = "File size: " + Long.toString(file.getSize()) + " bytes";

        try
        {
            decodeDimensions(null);

            // The scan seeks the reader and fills the shared headerBuffer, so holding the reader's
            // lock keeps another thread from moving it mid-walk.
            synchronized (reader)
            {
                try
                {
                    List<String> fileNames = new ArrayList<>();
                    // Up to 16 names are collected, which is enough to tell whether more than the
                    // 8 shown exist.
                    scanZipEntries(reader, file.getOffset(), fileNames, 16);

                    // For example, 12 collected names give a count of 8; those 8 are listed and
                    // "...more..." follows because 12 > 8.
                    int entriesOutputCount = fileNames.size() < 8 ? fileNames.size() : 8;

                    if (entriesOutputCount > 0)
                    {
                        info += "\nFiles in archive:";

                        for (int i=0; i<entriesOutputCount; i++)
                        {
                            info += "\n" + fileNames.get(i);
                        }

                        if (fileNames.size() > entriesOutputCount)
                            info += "\n...more...";
                    }
                }
                catch (Exception ex2)
                {
                    clearPreview();
                }

            }
        }
        catch (Exception ex)
        {
        }

        extras.putString("info", info);

        return extras;
    }

    // Returns the number of bytes scanned, or 0 if no central directory entry or end record was read
    public int scanZipEntries(DiskReader reader, long sector, List<String> fileNames, int maxFileNames)
    {
        // Set only when a central directory entry or an end of central directory record is read.
        // Returning a size needs it set, so a stream of local headers alone yields 0.
        boolean didScan = false;

        // Running total of bytes consumed from the start position, including each record's
        // signature and any skipped data.
        int bytesRead = 0;

        try
        {
            // The walk starts at the given position and reads records back to back, dispatching on
            // each 4-byte signature.
            reader.seek(sector);

            long signature;

            while (true)
            {
                reader.read(headerBuffer, 0, 4);
                bytesRead += 4;
                signature = readIntLE(headerBuffer, 0);

                if (signature == LOCAL_SIG)
                {
                    // The 26 fixed bytes after the signature follow the layout above, so offset 0
                    // is the version and offset 22 the filename length.
                    reader.read(headerBuffer, 0, 26);
                    bytesRead += 26;
                    int version = readShortLE(headerBuffer, 0);
                    int flags = readShortLE(headerBuffer, 2);
                    int compression = readShortLE(headerBuffer, 4);
                    int lastModTime = readShortLE(headerBuffer, 6);
                    int lastModDate = readShortLE(headerBuffer, 8);
                    long crc32 = readIntLE(headerBuffer, 10);
                    long compressedSize = readIntLE(headerBuffer, 14);
                    long uncompressedSize = readIntLE(headerBuffer, 18);
                    int fileNameLength = readShortLE(headerBuffer, 22);
                    int extraDataLength = readShortLE(headerBuffer, 24);

                    // A name longer than 10000 bytes is treated as corrupt data, which ends the
                    // walk with a result of 0.
                    if (fileNameLength > 10000)
                    {
                        didScan = false;
                        break;
                    }

                    reader.read(headerBuffer, 0, fileNameLength);
                    bytesRead += fileNameLength;
                    if (fileNames != null)
                    {
                        String fileName = new String(headerBuffer, 0, fileNameLength);
                        fileNames.add(fileName);
                        // With a positive cap, collection stops once the list reaches it; a cap of
                        // 0 means no limit. Stopping here leaves didScan false, so the result is
                        // 0.
                        if (maxFileNames > 0)
                        {
                            if (fileNames.size() >= maxFileNames)
                                break;
                        }
                    }

                    reader.read(headerBuffer, 0, extraDataLength);
                    bytesRead += extraDataLength;

                    if (compressedSize < 0)
                    {
                        break;
                    }

                    // The compressed data is skipped without being read. When bit 3 of the flags
                    // is set, this size may not describe the data, so the descriptor search below
                    // finds where it ends.
                    bytesRead += compressedSize;
                    reader.advance(compressedSize);

                    if ((flags & 8) != 0) {
                        // Searches up to 10000 chunks of 1024 bytes for the data descriptor
                        // signature "PK\007\010". The reader is left on that signature, so the
                        // next pass of the loop reads it as a data descriptor record.
                        int bytesToFindDataSig = findSignature(reader, new byte[]{0x50, 0x4B, 0x07, 0x08}, 10000);
                        if (bytesToFindDataSig < 0)
                        {
                            didScan = false;
                            break;
                        }
                        bytesRead += bytesToFindDataSig;
                    }
                }
                else if (signature == 0x08074B50)
                {
                    // Data descriptor
                    reader.read(headerBuffer, 0, 12);
                    // The 12 bytes hold the CRC-32 and two 4-byte sizes. The values are not used;
                    // the read only moves past the record.
                    bytesRead += 12;
                    long crc32 = readIntLE(headerBuffer, 0);
                    long compressedSize = readIntLE(headerBuffer, 4);
                    long uncompressedSize = readIntLE(headerBuffer, 8);
                }
                else if (signature == 0x08064B50)
                {
                    // Archive extra data record
                    reader.read(headerBuffer, 0, 4);
                    bytesRead += 4;
                    long byteLength = readIntLE(headerBuffer, 0);

                    if (byteLength < 0)
                    {
                        break;
                    }

                    // The length counts the bytes that follow the 4-byte length field, so skipping
                    // it lands on the next record.
                    bytesRead += byteLength;
                    reader.advance(byteLength);
                }
                else if (signature == CENTRAL_SIG)
                {
                    // A central directory header has 42 fixed bytes after its signature, 46 in
                    // all, followed by the variable-length name, extra field and comment read
                    // below.
                    reader.read(headerBuffer, 0, 42);
                    bytesRead += 42;
                    int versionMadeBy = readShortLE(headerBuffer, 0);
                    int versionNeeded = readShortLE(headerBuffer, 2);
                    int flags = readShortLE(headerBuffer, 4);
                    int compression = readShortLE(headerBuffer, 6);
                    int lastModTime = readShortLE(headerBuffer, 8);
                    int lastModDate = readShortLE(headerBuffer, 10);
                    long crc32 = readIntLE(headerBuffer, 12);
                    long compressedSize = readIntLE(headerBuffer, 16);
                    long uncompressedSize = readIntLE(headerBuffer, 20);
                    int fileNameLength = readShortLE(headerBuffer, 24);
                    int extraFieldLength = readShortLE(headerBuffer, 26);
                    int fileCommentLength = readShortLE(headerBuffer, 28);
                    int diskNumberStart = readShortLE(headerBuffer, 30);
                    int internalFileAttributes = readShortLE(headerBuffer, 32);
                    long externalAttributes = readIntLE(headerBuffer, 34);
                    long relativeOffsetOfLocalHeader = readIntLE(headerBuffer, 38);

                    reader.read(headerBuffer, 0, fileNameLength);
                    bytesRead += fileNameLength;

                    reader.read(headerBuffer, 0, extraFieldLength);
                    bytesRead += extraFieldLength;

                    reader.read(headerBuffer, 0, fileCommentLength);
                    bytesRead += fileCommentLength;

                    // Reaching the central directory marks the archive as recognised, so the byte
                    // count will be returned.
                    didScan = true;
                }
                else if (signature == 0x05054B50) {
                    // Digital signature
                    reader.read(headerBuffer, 0, 2);
                    bytesRead += 2;
                    int dataSize = readShortLE(headerBuffer, 0);

                    if (dataSize < 0)
                    {
                        break;
                    }

                    // The 2-byte size counts the signature data that follows it.
                    reader.advance(dataSize);
                    bytesRead += dataSize;
                }
                else if (signature == 0x06064B50) {
                    // ZIP64 end of central directory record
                    reader.read(headerBuffer, 0, 8);
                    bytesRead += 8;
                    // This 8-byte field gives the size of the rest of the ZIP64 end record, which
                    // is skipped whole.
                    long endOfRecordSize = readLongLE(headerBuffer, 0);

                    if (endOfRecordSize > 0)
                    {
                        reader.advance(endOfRecordSize);
                        bytesRead += endOfRecordSize;
                    }
                }
                else if (signature == 0x07064B50) {
                    // ZIP64 end of central directory locator
                    reader.read(headerBuffer, 0, 16);
                    // The locator has a fixed 16 bytes after its signature: a 4-byte disk number,
                    // an 8-byte offset and a 4-byte disk count.
                    bytesRead += 16;
                    long zip64EndRecordDisk = readIntLE(headerBuffer, 0);
                    long zip64EndRecordOffset = readLongLE(headerBuffer, 4);
                    long numberOfDevices = readIntLE(headerBuffer, 12);
                }
                else if (signature == 0x06054b50) {
                    // End of central directory; scanning goes on until an unknown signature
                    reader.read(headerBuffer, 0, 18);
                    // The end record has 18 fixed bytes after its signature, 22 in all, followed
                    // by a comment of zipCommentLength bytes.
                    bytesRead += 18;
                    int diskNumber = readShortLE(headerBuffer, 0);
                    int centralDirStartDiskNumber = readShortLE(headerBuffer, 2);
                    int localCentralDirOnDisk = readShortLE(headerBuffer, 4);
                    int totalCentralDir = readShortLE(headerBuffer, 6);
                    long centralDirectorySize = readIntLE(headerBuffer, 8);
                    long offsetOfStartOfCentralDirectory = readIntLE(headerBuffer, 12);
                    int zipCommentLength = readShortLE(headerBuffer, 16);

                    if (zipCommentLength < 0)
                    {
                        break;
                    }

                    bytesRead += zipCommentLength;
                    reader.advance(zipCommentLength);
                    // Worked example: one stored 5-byte entry named "a.txt" with no extra field
                    // gives a 30 + 5 + 5 = 40 byte local part, a 46 + 5 = 51 byte central entry
                    // and a 22 byte end record. The following unknown signature adds and then
                    // removes 4, so the result is 113.
                    didScan = true;
                }
                else
                {
                    // Any unknown signature marks the end of the archive's data and ends the scan;
                    // its four bytes are not part of the archive.
                    bytesRead -= 4;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // The exception is only printed, and didScan keeps its value, so a read failure after
            // a central entry still returns the bytes counted so far.
            ex.printStackTrace();
        }

        if (didScan)
            return bytesRead;

        return 0;
    }

    /**
     * Looks for the signature over at most maxChunks chunks of 1024 bytes.
     * Returns how far the reader moved to land on the signature's first byte, or -1 if it was not
     * found.
     */
    public int findSignature(DiskReader reader, byte[] signature, int maxChunks) throws IOException
    {
        // Zeroing the buffer keeps the first pass from matching stale bytes left from earlier
        // reads.
        Arrays.fill(headerBuffer, (byte) 0);
        // headerBuffer serves as a 2048-byte window: the lower half holds the previous chunk and
        // the upper half the newest one.
        int iterations = 0;
        int bytesRead = 0;
        boolean didFind = false;

        while (iterations < maxChunks)
        {
            // Shifting the upper half down before each read lets a signature that straddles two
            // chunks still be matched.
            System.arraycopy(headerBuffer, 1024, headerBuffer, 0, 1024);
            reader.read(headerBuffer, 1024, 1024);
            bytesRead += 1024;

            // The search begins a few bytes before the newest chunk, so a match that starts at the
            // end of the previous chunk is included.
            int idx = indexOf(headerBuffer, signature, 1024 - signature.length - 1, 2048);

            if (idx >= 0)
            {
                // The reader sits just past the window's end, so rewinding by 2048 - idx lands on
                // the signature's first byte. For example, a match at idx 1500 on the first pass
                // gives 1024 - 548 = 476 bytes moved.
                reader.rewind(2048 - idx);
                bytesRead -= 2048 - idx;
                didFind = true;
                break;
            }

            iterations++;
        }

        // When nothing is found, the reader stays advanced by maxChunks * 1024 bytes, and the
        // caller ends its scan.
        if (!didFind)
            return -1;

        return bytesRead;
    }
}
