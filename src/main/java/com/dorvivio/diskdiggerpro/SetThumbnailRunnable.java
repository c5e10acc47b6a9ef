package com.dorvivio.diskdiggerpro;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Sets a thumbnail on its row's image view, unless the view shows another file by now.
 */
class SetThumbnailRunnable implements Runnable {
	
	final ImageView view;
	final RecoveredFile file;
	final Bitmap bitmap;
	
	SetThumbnailRunnable(ImageView view, RecoveredFile file, Bitmap bitmap) {
		this.view = view;
		this.file = file;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// Identity check: once the view's tag is another file, this late bitmap is dropped.
		if (view.getTag() == file)
			view.setImageBitmap(bitmap);
	}

}
