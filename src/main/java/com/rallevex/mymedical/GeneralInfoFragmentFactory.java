package com.rallevex.mymedical;

import android.view.View;

/**
 * Fragment whose adapter is a GeneralInformationEditor for the current source and record. It has
 * no empty view.
 */
public final class GeneralInfoFragmentFactory extends ContextMenuFragment {

	@Override
	public final ListHost createAdapter() {
		RecordSource source = getItemType();
		long recordId = getRecordId();
		return new GeneralInformationEditor(this, source, recordId);
	}

	@Override
	protected final View createEmptyView() { return null; }
}
