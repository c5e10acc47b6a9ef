/*
 * Recognises GIF images on the disk and measures them by walking their block structure from the
 * file offset. scanGifBlocks seeks the DiskReader, then skips the header, the logical screen
 * descriptor and any global color table. It then steps through extensions and image descriptors
 * until the trailer or an unknown byte, and loadMetadata stores its byte count as the file size.
 * getInfo runs the same walk to collect comment, text and application strings. getInfo and
 * getThumbnail decode the image through a DiskInputStream below 5,000,000 bytes while holding the
 * reader's lock.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifFileType extends FileTypeBase {

	public GifFileType(){
		types.add(new FileType(this, 0, true, false, 0, true, 
				R.drawable.image_generic2, "GIF", "Images commonly found in web pages.", "image/gif"));
	}
	
	/**
	 * Reads a chain of sub-blocks, each a length byte and that many bytes, ended by a zero length.
	 * It returns the bytes consumed including length bytes and terminator, so blocks 3 "abc" then
	 * 0 give 1+3+1 = 5. Text is appended only while under 1024 characters, so one block can push
	 * it past that; the loop also quits after 5,000,000 bytes.
	 */
	private int readDataBlocks(DiskReader diskReader, List<String> outStringList, String stringName) throws IOException{
		
		int length = 0;
		String fullString = "";
		
		while(true){
			diskReader.read(headerBuffer, 0, 1);
			length++;
			int blockLength = headerBuffer[0]&0xff;
			
			if (blockLength > 0){
				diskReader.read(headerBuffer, 0, blockLength);
				length += blockLength;
				
				if (fullString.length() < 1024)
					fullString += new String(headerBuffer, 0, blockLength);
			}
			
			if (length > 5000000)
				break;
			
			if (blockLength == 0)
				break;
		}
		
		if (outStringList != null)
			outStringList.add(stringName + ": " + fullString);
		
		return length;
	}
	
	public int scanGifBlocks(DiskReader diskReader, long startPos, List<String> outStringList){
		
		int pos = 0;
		
		try {
			diskReader.seek(startPos);
			
			// check for header
			diskReader.read(headerBuffer, 0, 6);
			// Only checks that the six header bytes contain "GIF"; otherwise the length is 0.
			if (!new String(headerBuffer, 0, 6).contains("GIF"))
				return pos;
			pos += 6;
			
			// check for global color table
			diskReader.read(headerBuffer, 0, 7);
			readShortLE(headerBuffer, 0);
			readShortLE(headerBuffer, 2);
			int packedFields = headerBuffer[4]&0xff;
			pos += 7;
			
			// The top bit of the packed byte flags a global color table of 2^(n+1) three-byte
			// entries, where n is the low three bits. For example, 0xF7 gives 256 entries, which
			// is 768 bytes.
			if ((packedFields & 0x80) != 0){
				int sizeOfGlobalColorTable = 1 << ((packedFields & 7) + 1);				
				int colorTableSize = sizeOfGlobalColorTable * 3;
				diskReader.read(headerBuffer, 0, colorTableSize);
				pos += colorTableSize;
			}
			
			while(true){
				diskReader.read(headerBuffer, 0, 1);
				// Every block's type byte is counted here, so the trailer and an unknown byte are
				// included in the returned length.
				pos += 1;
				
				int blockType = headerBuffer[0]&0xff;
				
				// Graphic control, plain text and application extensions skip a sized block and
				// then a sub-block chain. A comment is only a chain, and an unknown label ends the
				// walk.
				if (blockType == 0x21){
					// extension
					diskReader.read(headerBuffer, 0, 1);
					pos += 1;
					
					int extensionLabel = headerBuffer[0]&0xff;
					
					if (extensionLabel == 0xF9){
						
						// skip graphic control extension
						diskReader.read(headerBuffer, 0, 1);
						pos += 1;
						
						int extensionSize = headerBuffer[0]&0xff;
						
						diskReader.read(headerBuffer, 0, extensionSize);
						pos += extensionSize;
						
						pos += readDataBlocks(diskReader, null, null);
						
					}else if (extensionLabel == 0x01){
						
						// skip plain text extension
						diskReader.read(headerBuffer, 0, 1);
						pos += 1;
						
						int extensionSize = headerBuffer[0]&0xff;
						
						diskReader.read(headerBuffer, 0, extensionSize);
						pos += extensionSize;
						
						pos += readDataBlocks(diskReader, outStringList, "Text data");
						
					}else if (extensionLabel == 0xFF){
						
						// skip application extension
						diskReader.read(headerBuffer, 0, 1);
						pos += 1;
						
						int extensionSize = headerBuffer[0]&0xff;
						
						diskReader.read(headerBuffer, 0, extensionSize);
						pos += extensionSize;
						
						// The first 8 bytes of the application block are its identifier.
						if (outStringList != null)
							outStringList.add("Application ID: " + new String(headerBuffer, 0, 8));
						
						pos += readDataBlocks(diskReader, outStringList, "Application data");
						
					}else if (extensionLabel == 0xFE){
						// comment extension
						
						pos += readDataBlocks(diskReader, outStringList, "Comment");
						
					}else{
						// unknown extension label
						break;
					}
					
				}else if (blockType == 0x2c){
					
					// image descriptor
					
					diskReader.read(headerBuffer, 0, 9);
					
					readShortLE(headerBuffer, 4);
					readShortLE(headerBuffer, 6);
					
					// The packed byte at index 8 of the nine descriptor bytes flags a local color
					// table, sized as for the global one.
					int imagePackedFields = headerBuffer[8]&0xff;
					
					pos += 9;
					
					if ((imagePackedFields & 0x80) != 0){
						
						// skip local color table
						
						int sizeOfLocalColorTable = 1 << ((imagePackedFields & 7) + 1);
						int colorTableSize = sizeOfLocalColorTable * 3;
						
						diskReader.read(headerBuffer, 0, colorTableSize);
						pos += colorTableSize;
					}
					
					diskReader.read(headerBuffer, 0, 1);
					pos += 1;
					
					int lzwMinCodeSize = headerBuffer[0]&0xff;
					
					// The LZW-coded image data is a sub-block chain and is skipped without
					// decoding.
					pos += readDataBlocks(diskReader, null, null);
					
				}else if (blockType == 0x3b){
					// trailer
					// end of file
					break;
				}else{
					// unknown block
					break;
				}
				
				if (pos > 5000000)
					break;
			}
			
		} catch (Exception e) {
			// A read failure ends the walk and returns the count so far.
			e.printStackTrace();
		}
		
		return pos;
	}
	
	@Override
	public Bundle getInfo(DiskReader diskReader, RecoveredFile file) {
		
		Bundle bundle = new Bundle();
		
		String desc = "File size: " + Long.toString(file.getSize()) + " bytes";
		
		try {
			decodeDimensions(null); // reset the preview before decoding
			
			// Locks the shared reader because scanGifBlocks seeks and reads it, and the decode
			// stream reads from it too.
			synchronized(diskReader){
				try {
					List<String> stringList = new ArrayList<String>();
					
					scanGifBlocks(diskReader, file.getOffset(), stringList);
					
					String dimensions = "";
					
					// Files of 5,000,000 bytes or more keep an empty dimensions string and are
					// reported as having no preview.
					if (file.getSize() < 5000000L)
						dimensions = decodeDimensions(new DiskInputStream(diskReader, file.getOffset(), file.getSize()));
					
					if (dimensions.length() > 0 && getPreview() != null)
						desc += "\nDimensions: " + dimensions;
					else
						desc += "\n(Preview unavailable)";
					
					for (String str : stringList)
						desc += "\n" + str;
					
				}catch (Exception e) {
					// A failure clears the preview and leaves out any lines not yet appended.
					clearPreview();
				}
			}
		} catch (Exception e) {}
		
		bundle.putString("info", desc);
		return bundle;
	}
	
	@Override
	public FileType detect(byte[] header, DiskReader diskReader, long diskReaderOffset) {
		// Requires GIF8, then any byte, then 'a', which covers both 87a and 89a headers; the entry
		// returned is the single type the constructor registered.
		if (header[0] == (byte)0x47 && header[1] == (byte)0x49 && header[2] == (byte)0x46 && header[3] == (byte)0x38
				&& header[5] == (byte)0x61){
			
			Log.d("FileTypeGif", "Gif detected. Processing...");
			return types.get(0);
		}
		return null;
	}
	
	@Override
	public void loadMetadata(DiskReader diskReader, RecoveredFile file) {
		
		// A header without "GIF" gives size 0.
		file.setSize(scanGifBlocks(diskReader, file.getOffset(), null));
	}
	
	@Override
	public Bitmap getThumbnail(DiskReader diskReader, RecoveredFile file){
		
		Bitmap bmp = null;
		
		try {
			synchronized (diskReader) {
				if (file.getSize() < 5000000L)
					bmp = decodeBitmap(new DiskInputStream(diskReader, file.getOffset(), file.getSize()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bmp;
	}
}
