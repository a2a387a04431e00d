/*
 * Binds each file rep row in a grid to one TextView: its text is the creation date plus an
 * optional caption, and its top drawable is a thumbnail that ThumbnailLoader loads by the row's
 * _id.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class FileRepCursorAdapter extends SimpleCursorAdapter 
		implements SimpleCursorAdapter.ViewBinder {
	
	Context context;
	
	public FileRepCursorAdapter(Context context, Cursor cursor) {
		super(context, R.layout.filereps_grid_item, cursor, new String[] {
				"caption"}, new int[] { 
				R.id.filerep_preview });
		
		this.context = context;
		// The adapter is its own binder, and setViewValue returns true, so SimpleCursorAdapter's
		// default text binding for the caption column is skipped.
		setViewBinder(this);
	}

	@Override
	public final void changeCursor(Cursor cursor) {
		// The flag is set before the swap so that the next bindThumbnail calls pass it to the
		// loader.
		thumbnailLoader.cursorChanged = true;
		super.changeCursor(cursor);
	}
	
	private ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this);

	@Override
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		String date = null, caption = null;
		int createdIndex = cursor.getColumnIndex("creationDate"),
				captionIndex = cursor.getColumnIndex("caption");
		
    	long utcMillis = cursor.getLong(createdIndex);
    	DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    	// Formatting in UTC shows the stored millis' UTC calendar day, so 0 shows 1 January 1970
    	// in any device time zone.
    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	date = dateFormat.format(new Date(utcMillis));
    	if(!cursor.isNull(captionIndex)) {
    		caption = cursor.getString(captionIndex);
    		date += "\n" + caption;
    	}
    	
    	TextView previewView = (TextView)view;
		previewView.setText(date);
		int recordIdIndex = cursor.getColumnIndex("_id");
		thumbnailLoader.bindThumbnail(cursor.getLong(
				recordIdIndex), previewView);
		return true;
	}
}
