/*
 * Draws FileTypeBase's current preview bitmap, scaled to fit and centred in the view, or a bundled
 * help icon when no usable preview exists. Reading the preview happens inside a block synchronized
 * on FileTypeBase's shared buffer object, and drawing errors are printed rather than thrown.
 */
package com.dorvivio.diskdiggerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.asda.fger.R;
import com.dorvivio.diskdiggerpro.filetypes.FileTypeBase;

public class ImagePreviewView extends View {

	private Paint paint = new Paint();
	private Rect bounds = new Rect();
	
	private Bitmap bitmap;
	
	public ImagePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadPreviewBitmap();
	}

	public ImagePreviewView(Context context) {
		super(context);
		loadPreviewBitmap();
	}
	
	private void loadPreviewBitmap()
	{
		bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.help_32);
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(isInEditMode()) return;
		
		// Nothing is drawn until the shared buffer exists, since it is also the lock object below.
		if(FileTypeBase.getBuffer() == null) return;
				
		Bitmap bmp = bitmap;
		synchronized(FileTypeBase.getBuffer())
		{
			try
			{			
				// The preview replaces the fallback icon only when it is present, not recycled and
				// has non-zero width and height.
				if(FileTypeBase.getPreview() != null && !FileTypeBase.getPreview().isRecycled() && FileTypeBase.getPreview().getWidth() > 0 && FileTypeBase.getPreview().getHeight() > 0)
				{
					bmp = FileTypeBase.getPreview();
				}
				
				float bmpRatio = (float)bmp.getWidth() / (float)bmp.getHeight();
				float viewRatio = (float)getWidth() / (float)getHeight();
				int w, h;
				// Fits by aspect ratio: a 400x200 view (ratio 2) with a 100x100 bitmap (ratio 1)
				// takes this branch, giving h=200, w=200 and bounds from x=100 to x=300.
				if(viewRatio >= bmpRatio)
				{
					h = getHeight();
					w = (int)(h*bmpRatio);
				}
				else
				{
					w = getWidth();
					h = (int)(w/bmpRatio);
				}
				
				bounds.set((getWidth()/2)-(w/2), (getHeight()/2)-(h/2), (getWidth()/2)-(w/2)+w, (getHeight()/2)-(h/2)+h);
				
				canvas.drawBitmap(bmp, null, bounds, paint);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

	}

}
