/*
 * Callbacks for a saved record, a deleted row id and a refresh.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;

public interface RecordListener {
	
	public void onRecordSaved(ContentValues values);
	
	public void onRecordDeleted(long rowId);
	
	public void onRefresh();
}
