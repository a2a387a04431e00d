/*
 * Provides field values that fill some fields of list items from phone contacts. setContact
 * attaches a ContactLookup to an item position. getValues then queries the contacts provider on
 * each call, choosing structured name, phone numbers, email addresses or postal addresses by the
 * field's name. getFieldValue picks one of those values, and getOptions appends all of them after
 * the field's own options. The per-position map only exists once initCaches has run.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.SparseArray;

public class ContactInfoAdapter extends FieldValueProvider {
	/**
	 * Field names whose values come from a contact; isContactField matches them by exact name.
	 */
	private static final String[] FIELD_NAMES = new String[]{"name", "mainPhone", "alternatePhone", "email", "address"};

	private SparseArray contactsByItem;

	public ContactInfoAdapter(Context context, RecordSource source) {
		super(context, source);
	}

	public final void setContact(ContactLookup lookup, int position) {
		contactsByItem.put(position, lookup);
	}

	protected final boolean hasMultipleValues(int item, int field) {
		String[] values = getValues(item, field);
		return values != null && values.length > 1;
	}

	protected final boolean isContactField(int item, int field) {
		String fieldName = getName(item, field);
		return ArrayUtils.contains(FIELD_NAMES, fieldName);
	}

	/**
	 * alternatePhone takes the second phone number and is null when there are fewer than two,
	 * while every other field takes the first value. With numbers {A, B}, mainPhone gives A and
	 * alternatePhone gives B.
	 */
	protected final String getFieldValue(int item, int field) {
		String rval = null;
		String[] values = getValues(item, field);
		String fieldName = getName(item, field);
		if (values != null && values.length != 0) {
			if (fieldName.equals("alternatePhone")) {
				if (values.length > 1) {
					rval = values[1];
				}
			} else {
				rval = values[0];
			}
		}
		return rval;
	}

	/**
	 * Returns null when no contact is set for the item, when the field is not a contact field or
	 * when the query cursor is null. Otherwise the array length is the cursor's row count, so the
	 * array can be empty.
	 */
	public final String[] getValues(int item, int field) {
		String[] rval = null;
		ContactLookup contactsByItemValue = (ContactLookup) contactsByItem.get(item);
		if (contactsByItemValue != null) {
			String fieldName = getName(item, field);

			if (fieldName.equals("name")) {
				// Only data1 of the first name row is used, giving a one-element array, or null
				// when the contact has no name row.
				Cursor cursor = contactsByItemValue.queryContactData("data1", StructuredName.CONTENT_ITEM_TYPE);
				String nicknameValue = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						nicknameValue = cursor.getString(0);
					}
					cursor.close();
				}
				if (nicknameValue != null) {
					rval = new String[]{nicknameValue};
				}
			} else if (fieldName.equals("mainPhone") || fieldName.equals("alternatePhone")) {
				// Any type of phone.
				String whereParameter = Phone.CONTACT_ID + " = ?";
				String[] whereValue = new String[]{contactsByItemValue.contactId};
				Cursor cursor = contactsByItemValue.resolver.query(Phone.CONTENT_URI, null, whereParameter, whereValue, null);
				if (cursor != null) {
					// The array is sized from the row count before iterating, so each row fills
					// one slot in query order.
					rval = new String[cursor.getCount()];
					int index = 0;
					while (cursor.moveToNext()) {
						String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
						rval[index++] = phoneNumber;
					}
					cursor.close();
				}
			} else if (fieldName.equals("email")) {
				String whereParameter = Email.CONTACT_ID + " = ?";
				String[] whereValue = new String[]{contactsByItemValue.contactId};
				Cursor cursor = contactsByItemValue.resolver.query(Email.CONTENT_URI, null, whereParameter, whereValue, null);
				if (cursor != null) {
					rval = new String[cursor.getCount()];
					int index = 0;
					while (cursor.moveToNext()) {
						String emailAddress = cursor.getString(cursor.getColumnIndex(Email.DATA));
						rval[index++] = emailAddress;
					}
					cursor.close();
				}
			} else if (fieldName.equals("address")) {
				Cursor cursor = contactsByItemValue.queryContactData(null, StructuredPostal.CONTENT_ITEM_TYPE);
				if (cursor != null) {
					rval = new String[cursor.getCount()];
					int index = 0;
					while (cursor.moveToNext()) {
						String pobox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
						String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
						String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
						String region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
						String postcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
						String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));

						// Null parts are skipped along with their separators. Pobox and street
						// each end a line, city is followed by a comma and a space, region by a
						// space, and country goes on its own line after the postcode. Street "1
						// Main St", city "Springfield", no region and postcode "12345" give "1
						// Main St\nSpringfield, 12345".
						StringBuilder address = new StringBuilder();
						if (pobox != null) {
							address.append(pobox);
							address.append("\n");
						}
						if (street != null) {
							address.append(street);
							address.append("\n");
						}
						if (city != null) {
							address.append(city);
							address.append(", ");
						}
						if (region != null) {
							address.append(region);
							address.append(" ");
						}
						if (postcode != null) {
							address.append(postcode);
						}
						if (country != null) {
							address.append("\n");
							address.append(country);
						}

						rval[index++] = address.toString();
					}
					cursor.close();
				}
			}
		}
		return rval;
	}

	@Override
	public boolean hasOptions(int item, int field) {
		// A contact field with two or more values offers a choice even when the base provider
		// offers none.
		return super.hasOptions(item, field) || hasMultipleValues(item, field);
	}

	@Override
	public String[] getOptions(int item, int field) {
		// Base options come first, then contact values. When only one side is non-null it is
		// returned as it is, and the result is null when both are null.
		String[] fieldOptions = super.getOptions(item, field);
		String[] contactOptions = getValues(item, field);
		if (contactOptions != null) {
			if (fieldOptions != null) {
				int fieldOptionsLength = fieldOptions.length;
				int contactOptionsLength = contactOptions.length;
				String[] rval = new String[fieldOptionsLength + contactOptionsLength];
				System.arraycopy(fieldOptions, 0, rval, 0, fieldOptionsLength);
				System.arraycopy(contactOptions, 0, rval, fieldOptionsLength, contactOptionsLength);
				contactOptions = rval;
			}
		} else {
			contactOptions = fieldOptions;
		}
		return contactOptions;
	}

	@Override
	protected final void initCaches() {
		super.initCaches();
		// Rebuilding the caches drops every contact attached so far.
		contactsByItem = new SparseArray();
	}
}
