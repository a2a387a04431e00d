/*
 * Resolves a contact Uri to its contact id once, at construction, then runs Data table queries for
 * that contact filtered by MIME type.
 */
package com.rallevex.mymedical;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public final class ContactLookup {

	String contactId;
	ContentResolver resolver;

	/**
	 * Throws IllegalArgumentException for a null Uri or context, or when the Uri's first row gives
	 * no id. A constructed instance therefore always has a non-null contactId.
	 */
	public ContactLookup(Uri contactUri, Context context) {
		if (contactUri == null) {
			throw new IllegalArgumentException("contact uri mustn't be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("context mustn't be null");
		}

		resolver = context.getContentResolver();

		// Get the Contact Info from the content provider
		final Cursor cursor = resolver.query(contactUri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			}
			cursor.close();
		}

		if (contactId == null) {
			throw new IllegalArgumentException("contact Uri (" + contactUri + ") has null id");
		}
	}

	/**
	 * A null requestField returns all columns. Rows must match both the contact id and the MIME
	 * type, which are passed as selection arguments, and the caller closes the returned cursor.
	 */
	final Cursor queryContactData(String requestField, String mimeType) {
		String[] requestFields = null;
		if (requestField != null) {
			requestFields = new String[]{requestField};
		}

		String whereString = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

		String[] whereArray = new String[]{contactId, mimeType};

		return resolver.query(ContactsContract.Data.CONTENT_URI, requestFields, whereString, whereArray, null);
	}
}
