/*
 * Measures a JPEG that starts at a byte offset inside an ordinary file by reading it marker by
 * marker, and collects its Exif tags along the way. loadMetadata opens the file, skips to the
 * offset and runs scanJpegMarkers. The byte count it returns becomes the file size, and the
 * ScanState flags it fills decide whether that size is kept or reset to zero. The first date tag
 * it collects sets the file date. getInfo and getThumbnail decode the image straight from the file
 * at that offset, but only when the size is below 10,000,000 bytes.
 */
package com.dorvivio.diskdiggerpro.filetypes;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.RecoveredFile;
import com.dorvivio.diskdiggerpro.disk.DiskReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sizes a JPEG found at an offset inside a regular file by walking its markers, and takes its
 * Exif date; the basic scan uses it, since detect never matches.
 */
public class EmbeddedJpegFileType extends FileTypeBase {

	/**
	 * Matches the colon-separated Exif date-time layout; Locale.US keeps parsing independent of
	 * the device locale.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
	
	public EmbeddedJpegFileType(){
		types.add(new FileType(this, 0x300, true, true, 100, false, 
				R.drawable.camera_photo, "JPG", "Images from digital cameras and the web.", "image/jpeg"));
	}
	
	/**
	 * Returns the number of bytes consumed, which callers use as the image length. That is 0 if
	 * two bytes can't be read and 2 if they are not the start-of-image marker. Otherwise it is the
	 * count at the end-of-image marker (counted), at an invalid sequence, at end of input or when
	 * an exception is caught.
	 */
	public int scanJpegMarkers(InputStream stream, List<TiffEntry> outEntryList, boolean earlyExitAfterExif, ScanState outStateFlags){
		int pos = 0;
		try {
			
			if (stream.read(headerBuffer, 0, 2) < 2)
				return pos;
			
			pos += 2;
			
			int headerMarker1 = headerBuffer[0]&0xFF;
			int headerMarker2 = headerBuffer[1]&0xFF;
			
			// check for jpeg marker
			if (headerMarker1 != 0xFF || headerMarker2 != 0xD8)
				return pos;
			
			// Set at the first start-of-scan marker and never cleared, so every later 0xFF is
			// handled by the entropy-coded-data rules.
			boolean inScanData = false;
			
			while (stream.read(headerBuffer, 0, 1) >= 1){
				int markerType = 0;
				int dataLength = 0;
				
				int byteValue = headerBuffer[0]&0xFF;
				pos++;
								
				if (byteValue == 0xFF){ // marker found
					
					// In scan data, 0xFF 0x00 is a stuffed data byte rather than a marker. A
					// following byte from 0xC0 to 0xFE is taken as the next marker, and anything
					// else ends the image at the current count.
					if (inScanData){
						
						// if inside a scan, 0 byte constitutes as a fake marker
						
						if (stream.read(headerBuffer, 0, 1) < 1)
							return pos;
						
						byteValue = headerBuffer[0]&0xFF;
						pos++;
						
						if (byteValue == 0)
							continue;
						
						if (byteValue >= 0xC0 && byteValue != 0xFF){
							// next scan marker found. keep going...
						}
						else{
							// we can break now since inside scan, anything other than 0xc0+ are invalid
							return pos;
						}
					}
					else{
						
						// chew up consecutive 0xFF bytes
						
						do {
							// Fill bytes of 0xFF before a marker code are skipped; the 10,000,000
							// cap bounds how long such a run is consumed.
							if (stream.read(headerBuffer, 0, 1) < 1)
								return pos;
							byteValue = headerBuffer[0]&0xFF;
							pos++;
						}
						while(byteValue == 0xFF && pos <= 10000000L);
						
						// still on 0xFF bytes means the length limit was exceeded
						if (byteValue == 0xFF)
							return pos;
					}
					
					markerType = byteValue;
					
					// Both marker bytes are already counted in pos, so the returned length
					// includes the end-of-image marker.
					if (markerType == 0xD9){
						outStateFlags.sawEndOfImage = true;
						break;
					}
					
					if (markerType < 0xC0)
						return pos;
					
					// The start-of-scan header still has a length field, read below, before its
					// entropy-coded data begins.
					if (markerType == 0xDA){
						inScanData = true;
						outStateFlags.sawStartOfScan = true;
					}
					
					// check for a segment type, which includes a 2-byte length
					
					if (markerType == 1)
						dataLength = 0;
					else if (markerType >= 0xD0 && markerType <= 0xD7)
						dataLength = 0;
					else{
						// Segments other than restart markers carry a big-endian length that
						// counts its own two bytes. A field of 2 leaves a payload of 0, and a
						// field of 18 leaves 16.
						if (stream.read(headerBuffer, 0, 2) < 2)
							return pos;
						
						dataLength = readShortBE(headerBuffer, 0);
						pos += 2;
						
						dataLength -= 2;
					}
					
					if (dataLength == 0)
						continue; // empty marker
					
					if (dataLength > 65533)
						return pos; // out of bounds
					
					// The whole payload is read into headerBuffer so Exif data can be parsed from
					// it; a short read ends the scan.
					if (stream.read(headerBuffer, 0, dataLength) < dataLength)
						return pos;
					
					if (markerType >= 0xE0 && markerType <= 0xEF){
						
						// An APPn payload starting with "Exif", two further bytes and a TIFF
						// byte-order mark of MM or II holds a TIFF structure from offset 6.
						// computeLength parses that structure into outEntryList.
						if (headerBuffer[0] == 'E' && headerBuffer[1] == 'x' && headerBuffer[2] == 'i' && headerBuffer[3] == 'f'
								&& ((headerBuffer[6] == 'M' && headerBuffer[7] == 'M') || (headerBuffer[6] == 'I' && headerBuffer[7] == 'I'))){
							
							if (outEntryList != null){
								
								ByteArrayInputStream tiffStream = new ByteArrayInputStream(headerBuffer, 6, dataLength - 6);
								
								try {
									
									TiffFileType.computeLength(tiffStream, outEntryList);
									tiffStream.close();
									
								} catch (Exception e) {
									Log.e("FilesystemSubPic", "Error while getting Exif data from Jpg file");
									e.printStackTrace();
								}
								
								// Only reached when a list was given; the scan then stops right
								// after the first Exif block is parsed.
								if (earlyExitAfterExif)
									break;
							}
						}
					}
					
					pos += dataLength;
				}
				else{
					// Bytes outside markers are only counted; the cap ends scans of data that
					// never reaches an end-of-image marker.
					if (pos > 10000000L)
						return pos;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pos;
	}
	
	@Override
	public Bundle getInfo(DiskReader diskReader, RecoveredFile file){
		
		Bundle bundle = new Bundle();
		
		String desc = "File name: " + file.getPath();
		desc += "\nFile size: " + Long.toString(file.getSize()) + " bytes";
		
		try {
			decodeDimensions(null); // reset the preview before decoding
			
			try {
				if (file.getSize() < 10000000L){
					// The dimensions line is added only when decoding also produced a preview.
					String dimensions = decodeDimensions(new File(file.getPath()), file.getOffset());
					if (dimensions.length() > 0 && getPreview() != null)
						desc += "\nDimensions: " + dimensions;
				}
			}catch (Exception e) {
				e.printStackTrace();
				clearPreview();
			}
		} catch (Exception e1) {}
		
		bundle.putString("info", desc);
		
		return bundle;
	}
	
	@Override
	public FileType detect(byte[] header, DiskReader diskReader, long diskReaderOffset) {
		return null;
	}
	
	/**
	 * Matches start-of-image followed by an APP0, APP1 or comment marker; header needs at least
	 * four bytes from index.
	 */
	public boolean isJpegSignature(byte[] header, int index){
		return header[index + 0] == (byte)0xFF && header[index + 1] == (byte)0xD8 && header[index + 2] == (byte)0xFF && (header[index + 3] == (byte)0xE0 || header[index + 3] == (byte)0xE1 || header[index + 3] == (byte)0xFE);
	}
	
	@Override
	public void loadMetadata(DiskReader diskReader, RecoveredFile file) {
		
		InputStream stream = null;
		
		try {
			
			stream = new BufferedInputStream(new FileInputStream(new File(file.getPath())));
			// The scanner counts from this offset, so its result is the embedded image's length,
			// not an end position.
			stream.skip(file.getOffset());
			
			List<TiffEntry> entries = new ArrayList<TiffEntry>();
			ScanState stateFlags = new ScanState();
			
			file.setSize(scanJpegMarkers(stream, entries, false, stateFlags));
			
			if (stateFlags.sawEndOfImage || stateFlags.sawStartOfScan){ // sign that this jpg wasn't truncated
				
				// find date
				TiffEntry dateEntry = null;
				
				// The first entry carrying any of the three Exif date tags wins. List order
				// decides, not tag priority, because every branch requires dateEntry to still be
				// null.
				for (TiffEntry entry : entries){
					if (entry.tag == 0x9003 && dateEntry == null){
						dateEntry = entry;
						continue;
					}
					
					if (entry.tag == 0x9004 && dateEntry == null){
						dateEntry = entry;
						continue;
					}
					
					if (entry.tag == 0x0132 && dateEntry == null){
						dateEntry = entry;
						continue;
					}
				}
				
				if (dateEntry != null){
					// Parsed in the default time zone; a parse failure is swallowed below, keeping
					// the size but setting no date.
					Date date = dateFormat.parse(dateEntry.value);
					file.setDate(date.getTime());
				}
			}
			else{
				// Neither start-of-scan nor end-of-image was seen, so the data is not kept as a
				// usable JPEG.
				file.setSize(0);
			}
			
		} catch (Exception e) {
			// ignore
		}
		finally{
			if (stream != null){
				try {
					stream.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	@Override
	public Bitmap getThumbnail(DiskReader diskReader, RecoveredFile file){
		
		Bitmap bmp = null;
		
		try {
			if (file.getSize() < 10000000L)
				bmp = decodeBitmap(new File(file.getPath()), file.getOffset());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bmp;
	}
}
