package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * This class holds onto views for reuse in the record summary list.
 */
final class SummaryRowHolder {
	/**
	 * The parent adapter for the holder.
	 */
	final RecordSummaryAdapter adapter;
	
	/**
	 * The label view.
	 */
	TextView label;
	
	/**
	 * The text view for the record count on a section.
	 */
	TextView countView;
	
	/**
	 * Creates a new SummaryRowHolder with the specified adapter.
	 * 
	 * @param adapter
	 * 		The adapter.
	 */
	SummaryRowHolder(RecordSummaryAdapter adapter) {
		// getView fills label and countView after construction and stores the holder as the row's
		// tag.
		this.adapter = adapter;
	}
}
