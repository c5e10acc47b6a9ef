/*
 * Recognises MP3 files that open with an ID3v2 tag and measures them by skipping the tag and
 * stepping over MPEG audio frames until one fails to parse. scanFrames supplies the size in
 * loadMetadata, which also builds a title from the tag's text frames. getInfo reads the same
 * frames for artist and track lines. getInfo and getThumbnail decode an attached APIC picture
 * through a DiskInputStream over the shared reader, holding its lock.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskReader;


public class Mp3FileType extends FileTypeBase {

	/**
	 * Indexed by the frame header's 4-bit bitrate index, using MPEG-1 Layer III values; the zero
	 * entries at both ends are rejected by scanFrames.
	 */
	int[] bitrates = { 0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 
			256000, 320000, 0 };
	/**
	 * Indexed by the 2-bit sampling-rate field; the reserved fourth value is 0 and is also
	 * rejected.
	 */
	int[] sampleRates = { 44100, 48000, 32000, 0 };
	
	public Mp3FileType(){
		types.add(new FileType(this, 3, true, false, 100000, true, 
				R.drawable.audio_generic, "MP3", "MP3 music files.", "audio/mp3"));
	}
	
	/**
	 * The first byte names the ID3v2 text encoding (0 Latin-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8), and
	 * the rest of the buffer is decoded with it. An unknown code, an empty array or a decode error
	 * yields an empty string.
	 */
	static String decodeText(byte[] buffer){
		String retVal = "";
		
		try {
			if (buffer[0] == 0)
				retVal = new String(buffer, 1, buffer.length - 1, "ISO-8859-1");
			else if (buffer[0] == 1)
				retVal = new String(buffer, 1, buffer.length - 1, "UTF-16");
			else if (buffer[0] == 2)
				retVal = new String(buffer, 1, buffer.length - 1, "UTF-16BE");
			else if (buffer[0] == 3)
				retVal = new String(buffer, 1, buffer.length - 1, "UTF-8");
		} catch (Exception e) {}
		
		return retVal;
	}
	
	/**
	 * Each byte contributes its low seven bits, most significant first, so bytes 00 00 02 01 give
	 * 2<<7 | 1 = 257.
	 */
	static int readSynchsafeInt(byte[] buffer, int offset, int numBytes){
		int retVal = 0;  
		
	    for (int i = 0; i < numBytes; i++) {
	        retVal = retVal << 7 | buffer[offset + i] & 0x7f;
	    }
	    
		return retVal;
	}
	
	public int scanFrames(DiskReader diskReader, long startOffset, Id3Tag tag){
		int pos = 0;
		
		try {
			
			Log.d("FileTypeMp3", "Mp3 detected. Processing...");
			
			// The reader is reset to the start offset, and the 10-byte ID3 header plus tag.size
			// bytes are skipped before frames are read.
			tag.parse(diskReader, startOffset);
			
			diskReader.seek(startOffset);
			diskReader.advance(tag.size + 10);
			
			pos += tag.size + 10;
			
			byte[] frameHeader = new byte[4];
			
			while(true){
				diskReader.read(frameHeader, 0, 4);
				
				// check frame sync
				if ((frameHeader[0]&0xff) != 0xff || (frameHeader[1]&0xe0) != 0xe0)
					break;
				
				int padding = (frameHeader[2] & 2) == 2 ? 1 : 0;
				int frameBitrate = bitrates[(frameHeader[2] & 0xf0) >> 4];
				int frameSampleRate = sampleRates[(frameHeader[2] & 0xc) >> 2];
				
				if (frameBitrate == 0 || frameSampleRate == 0) // invalid frame
					break;
				
				// An MPEG-1 Layer III frame is 144 × bitrate / sample rate plus padding, less the
				// 4 header bytes already read. At 128000 bit/s and 44100 Hz, 18432000 / 44100
				// truncates to 417, so 413 bytes are skipped and pos grows by 417.
				int frameSize = (int)(((double)144 * frameBitrate) / frameSampleRate) + padding - 4;
				
				if (frameSize < 0)
					break;
				
				diskReader.advance(frameSize);
				pos += 4 + frameSize;
			}
			
		} catch (Exception e) {
			// Any read or advance failure ends the loop here, returning the bytes counted so far.
			e.printStackTrace();
		}
		
		return pos;
	}
	
	@Override
	public Bundle getInfo(DiskReader diskReader, RecoveredFile file){
		
		Bundle bundle = new Bundle();
		
		String desc = "File size: " + Long.toString(file.getSize()) + " bytes";
		
		try {
			decodeDimensions(null); // reset the preview before decoding
			
			synchronized(diskReader){
				try {
					Id3Tag tag = new Id3Tag(this);
					tag.parse(diskReader, file.getOffset());
					
					try {
						String artist = "";
						String trackName = "";
						
						// Whichever of TIT2 or TIT1 comes first in the frame list gives the track,
						// and likewise TPE1 or TPE2 gives the artist. Later matches are ignored
						// once a value is non-empty.
						for (Id3Frame frame : tag.frames){
							if (frame.frameId.equals("TIT2")){
								if (trackName.length() == 0)
									trackName = decodeText(frame.data);
							}
							else if (frame.frameId.equals("TIT1")){
								if (trackName.length() == 0)
									trackName = decodeText(frame.data);
							}
							else if (frame.frameId.equals("TPE1")){
								if (artist.length() == 0)
									artist = decodeText(frame.data);
							}
							else if (frame.frameId.equals("TPE2")){
								if (artist.length() == 0)
									artist = decodeText(frame.data);
							}
						}
						
						if (!TextUtils.isEmpty(artist))
							desc += "\nArtist: " + artist;
						if (!TextUtils.isEmpty(trackName))
							desc += "\nTrack: " + trackName;
					}catch (Exception e) {}
					
					for (Id3Frame frame : tag.frames){
						if (frame.frameId.equals("APIC")){
							// Each APIC frame's picture range, from frame.textEnd for
							// frame.remaining bytes, is passed to decodeDimensions; the returned
							// string is not used.
							decodeDimensions(new DiskInputStream(diskReader, frame.textEnd, frame.remaining));
						}
					}
					
				}catch (Exception e) {
					clearPreview();
				}
			}
		} catch (Exception e) {}
		
		bundle.putString("info", desc);
		return bundle;
	}
	
	@Override
	public FileType detect(byte[] header, DiskReader diskReader, long diskReaderOffset) {
		
		// Requires the ID3 signature with a major version from 2 to 7 in byte 3.
		if (header[0] == (byte)0x49 && header[1] == (byte)0x44 && header[2] == (byte)0x33 && header[3] > (byte)0x01 && header[3] < (byte)0x08){
			return types.get(0);
		}
		return null;
	}
	
	@Override
	public void loadMetadata(DiskReader diskReader, RecoveredFile file) {
		
		Id3Tag tag = new Id3Tag(this);
		
		try {
			file.setSize(scanFrames(diskReader, file.getOffset(), tag));
			
			String artist = "";
			String trackName = "";
			
			for (Id3Frame frame : tag.frames){
				if (frame.frameId.equals("TIT2")){
					if (trackName.length() == 0)
						trackName = decodeText(frame.data);
				}
				else if (frame.frameId.equals("TIT1")){
					if (trackName.length() == 0)
						trackName = decodeText(frame.data);
				}
				else if (frame.frameId.equals("TPE1")){
					if (artist.length() == 0)
						artist = decodeText(frame.data);
				}
				else if (frame.frameId.equals("TPE2")){
					if (artist.length() == 0)
						artist = decodeText(frame.data);
				}
			}
			
			// The title is set only when both artist and track were found.
			if (artist.length() > 0 && trackName.length() > 0){
				file.setTitle(artist + " - " + trackName);
			}
			
		} catch (Exception e) {}
	}
	
	@Override
	public Bitmap getThumbnail(DiskReader diskReader, RecoveredFile file){
		
		Bitmap bmp = null;
		
		try {
			synchronized (diskReader) {
				Id3Tag tag = new Id3Tag(this);
				tag.parse(diskReader, file.getOffset());
				
				for (Id3Frame frame : tag.frames){
					if (frame.frameId.equals("APIC")){
						// Only the first APIC frame is decoded for the thumbnail.
						bmp = decodeBitmap(new DiskInputStream(diskReader, frame.textEnd, frame.remaining));
						
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bmp;
	}
}
