/*
 * Serves recovered data to other apps through content URIs whose path packs several
 * colon-separated fields. openFile decodes the path into path, offset, length and source, then
 * streams bytes either through the shared AppCore disk reader or from a regular file, returning
 * the read end of a pipe. query answers with one row describing the same URI, deriving a display
 * name and size from its last path segment. Insert, update and delete change nothing and report
 * zero rows or a null URI.
 */
package com.dorvivio.diskdiggerpro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dorvivio.diskdiggerpro.disk.DiskInputStream;
import com.dorvivio.diskdiggerpro.disk.DiskReader;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DiskDiggerContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any URI whose string lacks the provider prefix is refused with FileNotFoundException
		// before any parsing.
		if(!uri.toString().startsWith("content://com.dorvivio.diskdigger"))
		{
			throw new FileNotFoundException("Unsupported URI: " + uri.toString());
		}

		Log.d("ContentProvider", "Content provider request to open file: " + uri.getPath() + " with mode \"" + mode + "\"");
		
		String decodedPath = "";
		
		try
		{
			decodedPath = URLDecoder.decode(uri.getPath(), "utf-8");
		}
		catch(UnsupportedEncodingException ex){}
			
		// path:offset:length:source
		String[] pathSplits = decodedPath.split(":");
		// Fields are taken by position, so a path such as "/sdcard/a.jpg:1024:2048:1" gives path
		// "/sdcard/a.jpg", offset 1024, length 2048 and source 1; fewer than four fields or
		// non-numeric values throw an unchecked exception out of this method.
		int source = Integer.parseInt(pathSplits[3]);
		long offset = Long.parseLong(pathSplits[1]);
		long length = Long.parseLong(pathSplits[2]);
		
		try
		{
			InputStream inStream = null;
			// 0: read through the disk reader, 1: read from a regular file
			if(source == 0)
			{
				DiskReader dr = AppCore.getInstance().getDiskReader();
				inStream = new DiskInputStream(dr, offset, length);
				// For disk reads the offset and length are given to DiskInputStream itself, and
				// createPipe receives 0 instead of the length.
				return DiskUtils.createPipe(inStream, 0);
			}
			else if(source == 1)
			{
				File file = new File(pathSplits[0]);
				inStream = new BufferedInputStream(new FileInputStream(file));
				// A plain file is positioned by skipping offset bytes, and the length limit is
				// passed to createPipe rather than to the stream.
				if(offset > 0)
				{
					inStream.skip(offset);
				}
				
				return DiskUtils.createPipe(inStream, length);
			}
		}
		catch(IOException ex)
		{
			AppCore.logError(ex);
			
			Log.d("ContentProvider", "create pipe failed.", ex);
			// An IOException is logged and yields null; a source other than 0 or 1 also reaches
			// the null return below.
			return null;
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		if(!uri.toString().startsWith("content://com.dorvivio.diskdigger"))
		{
			throw new RuntimeException("Unsupported URI...");
		}
		
		Log.d("ContentProvider", "Content provider received query...");
		
		// With no projection requested, the row uses these four MediaStore columns.
		if(projection == null || projection.length == 0)
		{
			projection = new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };
		}
		
		MatrixCursor cursor = new MatrixCursor(projection);
		
		MatrixCursor.RowBuilder row = cursor.newRow();
		String path = uri.getPath();
		
		// lastIndexOf returns -1 when there is no separator, making splitPos 0, so the whole path
		// is used as the file name.
		int splitPos = path.lastIndexOf(File.separatorChar) + 1;
		
		String filename = null;
		if(splitPos > 0)
		{
			filename = path.substring(splitPos);
		}
		else
		{
			filename = path;
		}
		
		long length = 0;
		
		try
		{
			// Only the last segment is decoded here; for "a.jpg:4096:2048:1:jpg" with source 1,
			// the name becomes "ajpg.4096.jpg", built from the file name with dots removed, field
			// 1 and field 4.
			String[] pathSplits = URLDecoder.decode(filename, "utf-8").split(":");
			filename = pathSplits[0];
			long fileSize = Long.parseLong(pathSplits[1]);
			int source = Integer.parseInt(pathSplits[3]);
			
			if(source == 1)
			{
				filename = new File(pathSplits[0]).getName().replace(".", "");
				// If removing dots leaves nothing, no leading dot is added, so the name starts
				// directly with the field 1 number, as in "4096.jpg".
				if(!TextUtils.isEmpty(filename)) filename += ".";
				filename += Long.toString(fileSize);
				filename += "." + pathSplits[4];
			}
			
			// Length comes from the third field; if decoding throws, it stays 0.
			length = Long.parseLong(pathSplits[2]);
		}
		catch(UnsupportedEncodingException ex){}
		
		// Values are added in projection order, and unknown columns get null so the row width
		// matches the cursor's columns.
		for(String s : projection)
		{
			if(s.equals(MediaStore.MediaColumns.DATA))
			{
				row.add(path);
			}
			else if(s.equals(MediaStore.MediaColumns.MIME_TYPE))
			{
				row.add("application/octet-stream");
			}
			else if(s.equals(MediaStore.MediaColumns.DISPLAY_NAME))
			{
				row.add(filename);
			}
			else if(s.equals(MediaStore.MediaColumns.SIZE))
			{
				// A negative length is reported as a null size.
				if(length >= 0)
				{
					row.add(length);
				}
				else
				{
					row.add(null);
				}
			}
			else
			{
				row.add(null);
			}
		}
				
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
