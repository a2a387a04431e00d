package com.rallevex.mymedical;

import android.view.View;

/**
 * Fragment whose adapter is an AdvanceDirectivesEditor for the current source and record. It has
 * no empty view.
 */
public final class AdvanceDirectivesFragment extends ContextMenuFragment {

	@Override
	public final ItemListAdapter createAdapter() {
		RecordSource source = getItemType();
		long recordId = getRecordId();
		return new AdvanceDirectivesEditor(this, source, recordId);
	}

	@Override
	protected final View createEmptyView() { return null; }
}
