package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * This class handles fetching the record counts for sections.
 */
final class SummaryCountLoader extends AsyncCache {
	/**
	 * The summary adapter that created this object.
	 */
	final RecordSummaryAdapter adapter;
	
	/**
	 * Creates a new SummaryCountLoader.
	 * 
	 * @param adapter
	 * 		The parent adapter.
	 */
	SummaryCountLoader(RecordSummaryAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Gets the count of records for the table associated with the given rowID.
	 */
	@Override
	protected final Object fetch(long objectId) {
		// objectId is the list position, used as the RecordSource ordinal.
		RecordSource section = RecordSource.values()[(int) objectId];
		// onLoaded casts this result to Integer.
		return LocalStoreDatabase.getInstance().countRecords(
			section, adapter.patientId);
	}

	/**
	 * Sets the number of records for the table to the view. If no records are
	 * found, the view is set to the empty string. Otherwise, the view is
	 * updated with the count.
	 */
	@Override
	protected final void onLoaded(long objectId, Object object, Object data) {
		TextView view = (TextView) object;
		Integer count = (Integer) data;
		// A null count leaves the view unchanged; zero shows as empty text.
		if (count != null) {
			view.setText(count.intValue() > 0 ? String.format("%d", count) : "");
		}
	}
}
