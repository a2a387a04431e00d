/*
 * List adapter whose field provider is a ContactInfoAdapter, so a picked contact can fill a row's
 * contact fields.
 */
package com.rallevex.mymedical;

import android.support.v4.app.Fragment;

public class ContactListAdapter extends MediaListAdapter {

	public ContactListAdapter(Fragment frag, RecordSource source, long patientId) {
		super(frag, source, patientId);
	}

	@Override
	FieldValueProvider createFieldDescriptors() {
		return new ContactInfoAdapter(fragment.getActivity(), table);
	}

	public boolean supportsContactInfo(int position) {
		// Generally true. May be false in an instance-based override.
		return true;
	}

	/**
	 * Attaches the contact, copies the chosen value of each contact field into the row, then
	 * refreshes the list. Fields that are not contact fields keep their values.
	 */
	public void setContactInfo(ContactLookup lookup, int position) {
		ContactInfoAdapter info = (ContactInfoAdapter) fieldDescriptors;
		info.setContact(lookup, position);
		int fields = info.getFieldCount(position);
		for (int field = 0; field < fields; field++) {
			if (info.isContactField(position, field)) {
				setStringValue(position, field, info.getFieldValue(position, field));
			}
		}
		notifyDataSetChanged();
	}
}
