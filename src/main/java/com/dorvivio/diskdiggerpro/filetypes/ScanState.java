/*
 * Flags scanJpegMarkers sets when it meets start-of-scan or end-of-image.
 */
package com.dorvivio.diskdiggerpro.filetypes;

public class ScanState {
	public long length;
	public boolean sawStartOfScan;
	public boolean sawEndOfImage;
}
