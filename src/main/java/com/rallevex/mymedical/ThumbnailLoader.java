/*
 * Loads a file rep's stored thumbnail as a drawable for FileRepCursorAdapter and sets it as the
 * preview TextView's top image. The adapter's changeCursor sets cursorChanged, bindThumbnail
 * passes the flag to AsyncCache.load, and onLoaded clears it.
 */
package com.rallevex.mymedical;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

final class ThumbnailLoader extends AsyncCache {
	
	final FileRepCursorAdapter adapter;
	
	ThumbnailLoader(FileRepCursorAdapter adapter) {
		this.adapter = adapter;
	}
	
	protected boolean cursorChanged = false;
 
	@Override
	protected final Object fetch(long id) {
		Object result = null;
		LocalStoreDatabase db = LocalStoreDatabase.getInstance();
    	Cursor filerepCursor = db.queryFileRep(id, true);
    	
    	int thumbnailIndex = filerepCursor.getColumnIndex("thumbnail");
		// A null column or a blob that fails to decode gives null, and onLoaded then uses the
		// blank drawable.
		if(!filerepCursor.isNull(thumbnailIndex)) {
			byte[] blob = filerepCursor.getBlob(thumbnailIndex);
			Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			if(bmp != null) {
				bmp = BitmapUtils.overlayOnBlank(bmp);
				result = new BitmapDrawable(ResourceUtils.getResources(), bmp);
			}
		}
		filerepCursor.close();
		return result;
	}

	@Override
	protected final void onLoaded(long id, Object resource, Object result) {
		TextView previewView = (TextView)resource;
		Drawable drawable = (Drawable)result;
		cursorChanged = false;
		if(adapter.context != null) {
			if(drawable == null) {
				drawable = BitmapUtils.getBlankDrawable();
			}
			
			int previewWidth = ResourceUtils.getDimensionPixelSize(
					R.dimen.filerep_preview_width);
			// setCompoundDrawables draws with the bounds the drawable already has, so this square,
			// preview-width pixels on each side, must be set first.
			drawable.setBounds(0, 0, previewWidth, previewWidth); 
			
			previewView.setCompoundDrawables(null, drawable, null, null);
		}
	}
	
	public final void bindThumbnail(Long filerepId, TextView previewView) {
		super.load(filerepId, previewView, cursorChanged);
	}
}
