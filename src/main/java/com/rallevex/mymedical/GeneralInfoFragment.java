/*
 * Shows general information through a GeneralInfoEditor built from the fragment's item type and
 * record id; no empty view is supplied.
 */
package com.rallevex.mymedical;

import android.view.View;

public final class GeneralInfoFragment extends ContextMenuFragment {

	@Override
	public final ItemListAdapter createAdapter() {
		RecordSource source = getItemType();
		long recordId = getRecordId();
		return new GeneralInfoEditor(this, source, recordId);
	}

	@Override
	protected final View createEmptyView() { return null; }
}
