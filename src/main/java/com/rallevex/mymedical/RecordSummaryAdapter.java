package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * This adapter creates a summary view of all the sources data, and fetches
 * asynchronously the record counts for each source.
 */
public final class RecordSummaryAdapter extends ArrayAdapter {
	/**
	 * The ID of the patient.
	 */
	long patientId;
	
	/**
	 * The asynchronous cache for the summary counts.
	 */
	private SummaryCountLoader summaryCounts;
	
	/**
	 * Creates a new RecordSummaryAdapter.
	 * 
	 * @param context
	 * 		An Android context.
	 * @param headings
	 * 		The contents of the summary list.
	 * @param patientId
	 * 		The patient ID for the record.
	 */
	public RecordSummaryAdapter
		(Context context, String[] headings, long patientId) {
			
		// ArrayAdapter places each heading into summary_row_item_text.
		super(context, R.layout.record_summary_row, 
				R.id.summary_row_item_text, headings);
		
		summaryCounts = new SummaryCountLoader(this);
		this.patientId = patientId;
	}
	
	/**
	 * Gets a view for a single row in the summary list. The label and count are
	 * updates as part of loading the view. Counts are cached and loaded
	 * asynchronously.
	 */
	@Override
	public final View getView(int position, View convertView, 
			ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView label = null;
		TextView count = null;
		SummaryRowHolder holder = null;
		
        // A holder is created only for a freshly inflated row. Recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new SummaryRowHolder(this);
            holder.label = (TextView) view.findViewById(R.id.summary_row_item_text);
            holder.countView = (TextView) view.findViewById(R.id.summary_row_item_count);
            view.setTag(holder);
	    } else {
	        holder = (SummaryRowHolder) view.getTag();
	    }
        
        // set label color
        label = holder.label;
        count = holder.countView;
        // The position is taken as a RecordSource ordinal, so headings must follow enum order and
        // must not outnumber the constants.
        RecordSource section = RecordSource.values()[position];

        if (section == RecordSource.EMERGENCY_CONTACTS) {
        	// Color and icon are set in both branches because recycled rows keep earlier settings.
        	label.setTextColor(
        		ResourceUtils.getResources().getColor(R.color.mm_emergency));
        } else {
        	label.setTextColor(Color.BLACK);
        }
        
        // set icon for row
        if (section == RecordSource.DOCUMENTS_PHOTOS) {
            label.setCompoundDrawablesWithIntrinsicBounds(
            	R.drawable.ic_files, 0, 0, 0);
        } else {
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // The position is the cache key. The count view is filled in later by onLoaded.
        summaryCounts.load(Long.valueOf(position), count);
        
        return view;
	}
	
	/**
	 * Update the view. This stops pending loads, clears the async cache and
	 * starts a new one.
	 */
	@Override
	public final void notifyDataSetChanged() {
        // Running fetches are stopped and a fresh loader is made. Counts are then refetched on the
        // next getView.
        summaryCounts.executorService.shutdownNow();
        summaryCounts.cache.clear();
        summaryCounts.objectIds.clear();
        summaryCounts = new SummaryCountLoader(this);
        super.notifyDataSetChanged();
    }
}
