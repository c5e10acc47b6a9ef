package com.dorvivio.diskdiggerpro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.disk.DiskUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the files the scan found (the filtered list), as grid cells or list rows. Each row shows
 * the type's icon until ThumbnailThread has made a thumbnail for the image view waiting in itemMap.
 */
public class FileListAdapter extends BaseAdapter {
	
	final DigDeeperActivity activity;
	
	private final LayoutInflater inflater;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	private boolean gridMode = true;
	/**
	 * In dp; converted to pixels in getView.
	 */
	private int thumbnailSize = 140;
	
	public FileListAdapter(DigDeeperActivity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}
	
	public void attachView(AbsListView view) {
		view.setOnItemClickListener(new FileItemClickListener(activity));
	}
	
	public void setGridMode(boolean gridMode) {
		this.gridMode = gridMode;
	}
	
	public void setThumbnailSize(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	@Override
	public int getCount() {
		return AppCore.getInstance().getFilteredFiles().size();
	}

	@Override
	public Object getItem(int position) {
		return AppCore.getInstance().getFilteredFiles().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the filtered list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutRes = gridMode ? R.layout.item_file_grid : R.layout.item_file_list;
		
		// A recycled row is reused only when it was inflated for the current mode; its tag holds
		// the layout it came from.
		View row = convertView;
		if (row == null || !Integer.valueOf(layoutRes).equals(row.getTag())) {
			row = inflater.inflate(layoutRes, parent, false);
			row.setTag(Integer.valueOf(layoutRes));
		}
		
		RecoveredFile file = (RecoveredFile) getItem(position);
		
		ImageView imgThumb = (ImageView) row.findViewById(R.id.imgFileThumb);
		TextView txtCaption = (TextView) row.findViewById(R.id.txtFileCaption);
		CheckBox chkSelected = (CheckBox) row.findViewById(R.id.chkFileSelected);
		
		// Thumbnail size is in dp, e.g. 140 dp at density 2 gives 280 px.
		int px = (int) (thumbnailSize * activity.getResources().getDisplayMetrics().density);
		ViewGroup.LayoutParams lp = imgThumb.getLayoutParams();
		// Layout params are set only when the size changes, so rebinding the same size does not
		// request a new layout.
		if (lp != null && (lp.width != px || lp.height != px)) {
			lp.width = px;
			lp.height = px;
			imgThumb.setLayoutParams(lp);
		}
		
		// The image view's tag is the file it shows; a view bound again to the same file keeps its
		// thumbnail (or stays queued), otherwise it gets the icon and waits for ThumbnailThread.
		if (imgThumb.getTag() != file) {
			imgThumb.setImageResource(file.getFileType().getIconRes());
			imgThumb.setTag(file);
			// itemMap ties this image view to the file it now shows, for ThumbnailThread.
			activity.itemMap.put(imgThumb, file);
		}
		
		String caption = file.getTitle();
		// With no title, the row shows the type's name.
		if (caption == null || caption.length() == 0)
			caption = file.getFileType().getName();
		// E.g. a title, then its size, then the date below.
		caption += "\n" + DiskUtils.formatSize(file.getSize());
		// The date shows only for types that carry one and when it is not zero.
		if (file.getFileType().hasDate() && file.getDate() != 0)
			caption += "\n" + dateFormat.format(new Date(file.getDate()));
		txtCaption.setText(caption);
		
		// Not focusable, so a tap on the row still reaches the list's item click listener.
		chkSelected.setFocusable(false);
		// A new listener on each bind, so a recycled checkbox writes to the file it now shows.
		chkSelected.setOnClickListener(new FileCheckClickListener(file));
		// setChecked does not fire the click listener, so binding never changes the selection.
		chkSelected.setChecked(file.isSelected());
		
		return row;
	}

}
