/*
 * Recognizes AMR audio by a five-byte signature and measures a recovered file's length by walking
 * its frame headers. After the header, each frame begins with one byte whose bits give a frame
 * type; its payload size comes from a narrow or wide table, and the scan adds that size plus the
 * header byte. The scan ends at a byte with reserved bits set, a negative table entry, a change of
 * frame type, or the byte cap. getInfo reports only the size and a note that audio is not
 * previewed.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.util.ArrayList;
import java.util.List;

public class AmrFileType extends FileTypeBase {
	
	/**
	 * Caps the counted length at 50,000,000 bytes so a long run of valid-looking frames cannot
	 * scan forever.
	 */
	int maxScanBytes = 50000000;
			
	/**
	 * Indexed by the 4-bit frame type; a -1 entry ends the scan.
	 */
	int[] narrowFrameSizes = new int[] {
			12,	13,	15,	17,
			19,	20,	26,	31,
			5,	6,	5,	5,
			-1, -1, -1, 0
	};
	
	int[] wideFrameSizes = new int[] {
			17,	23,	32,	36,
			40,	46,	50,	58,
			60,	5,	-1, -1,
			-1, -1, 0,	0
	};
	
	public AmrFileType()
	{
		super();
		types.add(new FileType(this, 3, true, false, 0, true, R.drawable.audio_generic, "AMR", "AMR recordings.", "audio/3gpp"));
	}
	
	
	public int scanFrames(DiskReader reader, long offset, List frames)
	{
		int headerLen = 0;
		int totalBytes = 0;
		boolean wide = false;
		boolean quality = false;
		
		try 
		{
			reader.seek(offset);
			reader.read(headerBuffer, 0, 16);
			
			// Header length is chosen by where the first checked 0x0a byte sits: index 5, 8, 11 or
			// 14 gives 6, 9, 12 or 15 bytes. If none match, headerLen stays 0 and frames are read
			// from the offset itself.
			if(headerBuffer[5] == 0x0a) // Narrow header
			{
				headerLen = 6;
			}
			else if(headerBuffer[8] == 0x0a) // Wide header
			{
				headerLen = 9;
				wide = true;
			}
			else if(headerBuffer[11] == 0x0a) // Narrow header followed by a 4-byte field
			{
				headerLen = 12;
				quality = true;
			}
			else if(headerBuffer[14] == 0x0a) // Wide header followed by a 4-byte field
			{
				headerLen = 15;
				wide = true;
				quality = true;
			}
			
			// The 16-byte read moved the reader, so it returns to the start before skipping
			// exactly the header.
			reader.seek(offset);
			reader.advance(headerLen);
			totalBytes += headerLen;
			
			if(quality)
			{
				reader.read(headerBuffer, 0, 4);
				totalBytes += 4;
				
				long qualityValue = readIntBE(headerBuffer, 0);
				int modeId = (int)(qualityValue & 0x0f);
			}
						
			int firstFrameType = -1;
			while(true)
			{		
				reader.read(headerBuffer, 0, 1);
				
				// Any of bits 0x83 set means this is not a valid frame header byte, which ends the
				// file.
				if((headerBuffer[0] & 0x83) != 0) 
				{
					break;
				}
				
				// Example: byte 0x3C passes the 0x83 check, gives type (0x3C>>3)&0x0f = 7, and in
				// narrow mode adds 31 payload bytes plus 1 to totalBytes.
				int frameType = (headerBuffer[0] >> 3) & 0x0f;
							
				boolean isLastFrame = (headerBuffer[0] & 0x03) != 0;
				
				int frameSize = 0;
				
				if(wide)
				{
					frameSize = wideFrameSizes[frameType];
				}
				else
				{
					frameSize = narrowFrameSizes[frameType];
				}
				
				// Only types below 8 fix the first type; a later different type below 8 stops the
				// scan, while higher types do not.
				if(firstFrameType == -1 && frameType < 8)
					firstFrameType = frameType;
				
				if(firstFrameType != -1 && frameType != firstFrameType && frameType < 8)
					break;
				
				if(frameSize < 0)
				{
					break;
				}
				
				reader.advance(frameSize);
				totalBytes += frameSize + 1;
				
				if(totalBytes > maxScanBytes)
					break;
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns the bytes counted so far, including when an exception cut the scan short.
		return totalBytes;
	}
	
	@Override
	public Bundle getInfo(DiskReader reader, RecoveredFile file)
	{
		Bundle b = new Bundle();
		
		String infoStr = "File size: " + Long.toString(file.getSize()) + " bytes";

		try
		{
			decodeDimensions(null);

			synchronized(reader)
			{
				try
				{
					infoStr += "\n(Cannot preview audio/video files)";
				}
				catch(Exception ex)
				{
					clearPreview();
				}
			}
		}
		catch(Exception ex)
		{
			// fall back to the size-only info text
		}
		
		b.putString("info", infoStr);
		
		return b;
	}
	
	@Override
	public FileType detect(byte[] headerBuffer, DiskReader reader, long origOffset)
	{
		FileType detected = null;
		if(headerBuffer[0] == 0x23 && headerBuffer[1] == 0x21 && headerBuffer[2] == 0x41 && headerBuffer[3] == 0x4d && headerBuffer[4] == 0x52)
		{
			detected = types.get(0);
			Log.d("FileTypeAmr", "AMR detected...");
		}
		

		return detected;
	}
	
	@Override
	public void loadMetadata(DiskReader reader, RecoveredFile file)
	{
		ArrayList frameList = new ArrayList();
		// The recovered file's size becomes the byte count measured by walking frames from its
		// offset.
		file.setSize(scanFrames(reader, file.getOffset(), frameList));		
	}
}
