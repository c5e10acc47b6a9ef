/*
 * Recognises OLE compound documents in raw disk data, labels them as Word, Excel or PowerPoint,
 * and estimates their length. detect checks the six-byte signature and calls identifyType, which
 * rereads the 512-byte header, follows the directory sector chain and picks a type from the stream
 * names it collects. loadMetadata goes through getSize to getStreamSize, which gathers the
 * allocation table locators from the header and its extension sectors and sizes the file from the
 * last table sector. Both parsers overwrite the shared headerBuffer and position the disk by seek
 * then advance from the start position.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfficeFileType extends FileTypeBase 
{
	public OfficeFileType()
	{
		super();
		types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "DOC", "Microsoft Word documents.", "application/msword"));
		types.add(new FileType(this, 1, true, false, 0, true, R.drawable.doc_generic, "XLS", "Microsoft Excel spreadsheets.", "application/excel"));
		types.add(new FileType(this, 1, true, false, 0, true, R.drawable.presentation, "PPT", "Microsoft PowerPoint presentations.", "application/powerpoint"));
	}

	/**
	 * Casts the estimate to int and returns 0 when parsing throws.
	 */
	public int getSize(DiskReader disk, long startPos)
	{
		int size = 0;
		try
		{
			size = (int)getStreamSize(disk, startPos);
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return size;
	}


	@Override
	public Bundle getInfo(DiskReader disk, RecoveredFile recoveredFile)
	{
		Bundle bundle = new Bundle();
		
		String info = "File size: " + Long.toString(recoveredFile.getSize())+ " bytes";
		
		try
		{
			// Called only to recycle and clear the shared preview; no preview is produced for
			// these types.
			decodeDimensions(null);
			synchronized (disk)
			{
				try
				{
					info += "\n(Preview unavailable)";
	    			
	    		} catch (Exception ex) {
	    			FileTypeBase.clearPreview();
	    		}
			}
		} 
		catch (Exception ex) {}
		
		bundle.putString("info", info);
		
		return bundle;
	}
	
	@Override
	public FileType detect(byte[] data, DiskReader disk, long startPos)
	{
		// Needs at least six bytes of data; any exception from identifyType leaves the result
		// null.
		FileType result = null;
		
		// OLE compound document signature
		if (data[0] == (byte)0xD0 && data[1] == (byte)0xCF && data[2] == (byte)0x11 && data[3] == (byte)0xE0 && 
				data[4] == (byte)0xA1 && data[5] == (byte)0xB1)
		{
	    	try
	    	{
	    		Log.d("FileTypeDoc", "OLE detected. Processing...");
	    		result = identifyType(disk, startPos);
	    	} catch (Exception ex) { }
		}
		return result;
	}
	
	/**
	 * True when any string in the list contains match as a substring; false for an empty list.
	 */
	boolean containsMatch(List list, String match)
	{
		for (String s : (List<String>)list)
		{
			if (s.contains(match))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 for anything it rejects. Sector N lies at (N << sectorShift) + sectorSize from the
	 * start, because the header fills the first sector: with 512-byte sectors, sector 3 starts at
	 * byte 2048.
	 */
	public long getStreamSize(DiskReader disk, long streamStartPosition) throws IOException
	{
		disk.seek(streamStartPosition);

		disk.read(headerBuffer, 0, 512);
		
		// Uid: (16 bytes)
		// Revision (char array: 2 bytes)
		// Version (char array: 2 bytes)
		// Endian: (expect char array to contain 0xFFFE)
		
		int revision = readShortLE(headerBuffer, 24);
		int version = readShortLE(headerBuffer, 26);
		int byteOrder = readShortLE(headerBuffer, 28);
		int sectorShift = readShortLE(headerBuffer, 30);
		int shortSectorShift = readShortLE(headerBuffer, 32);
		int sectorSize = 1 << sectorShift;
		
		if (sectorShift != 9 && sectorShift != 12)
			return 0;
		
		long sectorCount = readIntLE(headerBuffer, 0x2C);
		long shortStreamContainerStartSec = readIntLE(headerBuffer, 0x30);
		long transactionSignatureNumber = readIntLE(headerBuffer, 0x34);
		long miniStreamCutoffSize = readIntLE(headerBuffer, 0x38);
		long shortSectorStartSec = readIntLE(headerBuffer, 0x3C);
		long shortSectorCount = readIntLE(headerBuffer, 0x40);
		long masterSectorStartSec = readIntLE(headerBuffer, 0x44) & 0xFFFFFFFFL;
		long masterSectorCount = readIntLE(headerBuffer, 0x48);

        // Rejects an empty table, more than 50 extension sectors, or more table sectors than this
        // bound allows.
        if (sectorCount == 0 || masterSectorCount > 50 || sectorCount > 109 + ((sectorSize - 1) * masterSectorCount))
        	return 0;

        if (sectorCount > 100000 || masterSectorCount > 100000)
        	return 0;

        int masterSectorLocatorLength = 109;

		// Update the Master Sector Array with information in the Header file
		int availableLocatorsInHeader = 436;
		// Leaves room for the 109 header locators (436 bytes) plus one whole sector for each
		// extension sector.
		byte[] masterSectorArray = new byte[(int)(availableLocatorsInHeader + (masterSectorCount << sectorShift))];

        System.arraycopy(headerBuffer, 76, masterSectorArray, 0, availableLocatorsInHeader);
		
        // Go through each Sector in the MSAT Sector Chain and add the locators to the Master Array (DIFAT)
        if (masterSectorCount > 0)
        {
        	long nextMasterSecLocation = masterSectorStartSec;

        	int masterSectorArrayIndex = availableLocatorsInHeader;
            for (int x = 0; x < masterSectorCount; x++)
            {
            	// 0xFFFFFFFF and 0xFFFFFFFE mark free and end-of-chain sectors, so no further
            	// extension sector follows.
            	if (nextMasterSecLocation == 0xFFFFFFFFL || nextMasterSecLocation == 0xFFFFFFFEL)
            		break;

                // Skip to the Sector we need to get data from
            	disk.seek(streamStartPosition);
            	disk.advance((nextMasterSecLocation << sectorShift) + sectorSize);

            	int locatorsToRead;

            	// A 512-byte sector holds 127 locators plus the next-sector pointer. In the final
            	// sector with sectorCount 120, (120 - 109 - 1) % 127 + 1 = 11 locators are read;
            	// with sectorCount 236 the result is 127, a full sector.
            	if (x < masterSectorCount - 1)
            		locatorsToRead = (1 << sectorShift) / 4;
            	else
            	{
            		// This is the final Sector: read only the locators that remain, all of them
            		// when it is full
                    locatorsToRead = (int)((sectorCount - masterSectorLocatorLength - 1) % ((1 << sectorShift) / 4 - 1)) + 1;
                }
            	
            	disk.read(masterSectorArray, masterSectorArrayIndex, locatorsToRead * 4);
            	// A sector's last locator is the next sector's number; the next sector's first
            	// locator is written over it
            	masterSectorArrayIndex += ((1 << sectorShift) / 4 - 1) * 4;

            	// Reads the pointer before the next iteration overwrites it. For x = 0 with full
            	// 512-byte sectors the index is (127 + 109) * 4 = 944, the last 4 bytes of the
            	// first extension sector.
            	nextMasterSecLocation = readIntLE(masterSectorArray, (((1 << sectorShift) / 4 - 1) * (x + 1) + masterSectorLocatorLength) * 4);
            }
        }

        int invalidSectorCount = 0;

		// Stops when the header claims more table sectors than there are locators gathered.
		if (sectorCount * 4 > masterSectorArray.length)
			return 0;

		// Only the last sector of the chain is examined below, so a single sector is kept in memory
		byte[] masterSectorChain = new byte[sectorSize];
		
		// Go through each locator and read the Sector data of the Sector Chain
		for (int x = 0; x < sectorCount; x++)
		{
			long offset = readIntLE(masterSectorArray, x * 4);
			offset = (offset << sectorShift) + sectorSize;

			disk.seek(streamStartPosition);
			disk.advance(offset);
			disk.read(masterSectorChain, 0, sectorSize);
		}
		
		// Count the unused entries at the end of the last sector of the chain
		int masterSectorIndex = sectorSize / 4 - 1;
		// Walks back from the last entry and stops at the first one that is not 0xFFFFFFFF; entry
		// 0 is never counted.
		while (masterSectorIndex > 0)
		{
			long secId = readIntLE(masterSectorChain, masterSectorIndex * 4);
			if (secId != 0xFFFFFFFFL)
				break;
			
			++invalidSectorCount;
			
			masterSectorIndex--;
		}
		
		// Minus binds tighter than <<, so the result is (table entries - trailing free entries)
		// sectors plus the header sector. One 512-byte table sector holds 128 entries; with 28
		// trailing free entries this gives (128 - 28) * 512 + 512 = 51712 bytes.
		return (((sectorCount << sectorShift) / 4) - invalidSectorCount << sectorShift) + sectorSize;
	}

	@Override
	public void loadMetadata(DiskReader disk, RecoveredFile recoveredFile)
	{
		recoveredFile.setSize(getSize(disk, recoveredFile.getOffset()));
	}

	/**
	 * Returns types.get(0), (1) or (2) for DOC, XLS or PPT. Returns null when the header is
	 * rejected or no known stream name appears.
	 */
	public FileType identifyType(DiskReader disk, long streamStartPosition) throws IOException
	{
		FileType result = null;
		List entries = new ArrayList();
		
		disk.seek(streamStartPosition);

		disk.read(headerBuffer, 0, 512);
		
		// Uid: (16 bytes)
		// Revision (char array: 2 bytes)
		// Version (char array: 2 bytes)
		// Endian: (expect char array to contain 0xFFFE)
		
		int revision = readShortLE(headerBuffer, 24);
		int version = readShortLE(headerBuffer, 26);
		int byteOrder = readShortLE(headerBuffer, 28);
		int sectorShift = readShortLE(headerBuffer, 30);
		int shortSectorShift = readShortLE(headerBuffer, 32);
		int sectorSize = 1 << sectorShift;
		
		if (sectorShift != 9 && sectorShift != 12)
			return result;
		
		long sectorCount = readIntLE(headerBuffer, 0x2C);
		long directorySectorNumber = readIntLE(headerBuffer, 0x30);
		long transactionSignatureNumber = readIntLE(headerBuffer, 0x34);
		long miniStreamCutoffSize = readIntLE(headerBuffer, 0x38);
		long shortSectorStartSec = readIntLE(headerBuffer, 0x3C);
		long shortSectorCount = readIntLE(headerBuffer, 0x40);
		long masterSectorStartSec = readIntLE(headerBuffer, 0x44);
		long masterSectorCount = readIntLE(headerBuffer, 0x48);

		if (sectorCount > 100000 || masterSectorCount > 100000)
        	return result;

		long masterSectorOffset;
		int masterSectorLocatorLength;

        // When there is a table, masterSectorOffset becomes the byte position of the first table
        // sector and masterSectorLocatorLength becomes the number of entries the table sectors
        // hold. Otherwise the header's own 109-locator array at byte 76 is used.
        if (sectorCount == 0)
        {
        	masterSectorOffset = 76;
            masterSectorLocatorLength = 109;
        }
        else
        {
    		masterSectorOffset = readIntLE(headerBuffer, 76);
    		masterSectorOffset = (masterSectorOffset << sectorShift) + sectorSize;
            masterSectorLocatorLength = (int)((sectorCount << sectorShift) / 4);
        }

        boolean loopTooLong = false;
        int loopCount = 0;

        // With 512-byte sectors, more than 511 table sectors (128 entries each) exceeds 0xFFFF and
        // is rejected.
        if (masterSectorLocatorLength > 0xffff)
        	return result;

        // The property entries are dir entries.
        // Old Root directory entries are 128 bytes in length so there are 4 per 512 sector.
        while (directorySectorNumber < masterSectorLocatorLength && loopCount < masterSectorLocatorLength && directorySectorNumber != 0xFFFFFFFEL)
        {
            long sectorOffset = sectorSize + (directorySectorNumber << sectorShift);

            // Each directory entry is 128 bytes, so a sector holds 4 entries (512-byte sectors) or
            // 32 entries (4096-byte sectors).
            for (long x = 0; x < sectorSize / 128; x++)
            {
                disk.seek(streamStartPosition);
                disk.advance(sectorOffset);
    			disk.read(headerBuffer, 0, 128);
    			
    			String directoryEntryName = new String(headerBuffer, 0, 64, "UTF-16LE");
    			// The stored length is in bytes and includes the terminating null: "Workbook"
    			// stores 18, which gives 18 / 2 - 1 = 8 characters.
    			int directoryEntryNameLength = readShortLE(headerBuffer, 64) / 2 - 1;
    			
    			// An implausible length ends the whole walk, not just this sector.
    			if (directoryEntryNameLength > 2048)
    			{
    				loopTooLong = true;
    				break;
    			}
    			
                if (directoryEntryNameLength > 0 && directoryEntryNameLength < 40)
                {
                    directoryEntryName = directoryEntryName.substring(0, directoryEntryNameLength);

                    int objectType = headerBuffer[66];
                    // An empty entry stops the scan of the rest of this sector; the walk then
                    // moves on to the next sector.
                    if (objectType == 0x0)
                        break;

                    objectType = headerBuffer[67];
                    long streamLeftChildDirectory = readIntLE(headerBuffer, 68);
                    long streamRightChildDirectory = readIntLE(headerBuffer, 72);
                    long streamChildDirectory = readIntLE(headerBuffer, 76);

                    entries.add(directoryEntryName);
                }

                sectorOffset += 128;
            }
            
            if (loopTooLong)
    			break;

            ++loopCount;

            // Read the index of the next directory sector from the sector chain
    		disk.seek(streamStartPosition);
    		// The chain entry for sector n is read 4 * n bytes past masterSectorOffset.
    		disk.advance((int)(4 * directorySectorNumber + masterSectorOffset));
            disk.read(headerBuffer, 0, 4);
            directorySectorNumber = readIntLE(headerBuffer, 0);
        }
        
        // Names are checked in this order, so a Word stream wins over Workbook; PowerPoint only
        // needs to appear inside a name, while the other two must match exactly.
        if (entries.contains("WordDocument"))
        {
            result = types.get(0);
        }
        else if (entries.contains("Workbook"))
            result = types.get(1);
        else if (containsMatch(entries, "PowerPoint"))
            result = types.get(2);
		
		
		return result;
	}
}
