package com.rallevex.mymedical;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter that interleaves section headers with items. A null item marks a header position.
 */
public class SectionedAdapter extends ArrayAdapter<Object> {

	private SparseArray<String> sectionTitles;

	public SectionedAdapter(Context context, 
			List<Object> items, List<String> titles, List<Integer> groupIndexes) {
		super(context, 0, items);

		// Exactly one title is required per group index.
		if(titles.size() != groupIndexes.size()) {
			throw new 
			IllegalArgumentException(
					"number of titles must equal number of group indexes");
		}

		sectionTitles = new SparseArray<String>();
		int index = 0;
		// Each earlier insert shifts later positions by one, so the header lands at group index
		// plus headers already added. For example, group indexes 0 and 3 put headers at 0 and 4.
		// This assumes the group indexes ascend.
		for(int groupIndex : groupIndexes) {
			sectionTitles.append(groupIndex + index, titles.get(index));
			insert(null, groupIndex + index);
			index++;
		}
	}

	@Override
	public int getViewTypeCount() {
		// section header and subview
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Null means header, so real items must never be null.
		return (getItem(position) == null) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers cannot be clicked or selected.
		return getItemViewType(position) == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// Recycled views are reused only within one view type, so a header layout never receives
		// row data.
		if(convertView == null) {
			LayoutInflater layouter = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (viewType == 1) ? 
					layouter.inflate(R.layout.list_section_header, 
							parent, false) : 
						layouter.inflate(R.layout.list_row, 
								parent, false);
		}
		if(viewType == 1) {
			bindSectionView(convertView, position);
		} else {
			bindRowView(convertView, position);
		}
		return convertView;
	}

	public final String getSectionTitle(int position) {
		return sectionTitles.get(position);
	}

	/**
	 * Binds data to section header views.
	 * 
	 * @param view
	 * The view to bind data to.
	 * 
	 * @param position
	 * The position of the section within the list.
	 */
	public void bindSectionView(View view, int position) {
		TextView sectionView = (TextView)view;
		String title = getSectionTitle(position);
		sectionView.setText(title);
	}

	/**
	 * Binds data to row views.
	 * 
	 * @param view
	 * The view to bind data to. 
	 * 
	 * @param position
	 * The position of the row within the list.
	 */
	public void bindRowView(View view, int position) {
		Object item = getItem(position);
		TextView itemView = (TextView)view;
		itemView.setText(item.toString());
	}
}
