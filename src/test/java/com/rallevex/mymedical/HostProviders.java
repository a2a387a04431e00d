/*
 * Fakes the device's gallery, contacts and calendar content providers for tests. install() clears
 * the shared event list and registers the three providers under their authorities. Calendar.insert
 * appends to that list, and delete blanks slots without removing them so that ids stay tied to
 * positions. galleryPicture sets the path that Gallery.query returns for any Uri.
 */
package com.rallevex.mymedical;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The rows that the host's contacts and calendar providers would give: one contact, and two
 * calendars that keep the events inserted into them.
 */
final class HostProviders {
	/**
	 * Inserted event values in insertion order. An event's id is its index plus one, and a deleted
	 * event leaves null in its slot.
	 */
	static final List<ContentValues> events = new ArrayList<ContentValues>();

	/**
	 * Null until galleryPicture sets it.
	 */
	static String galleryPath;

	/**
	 * Clearing the events first makes the event ids start again at 1.
	 */
	static void install() {
		events.clear();
		Robolectric.setupContentProvider(Gallery.class, "media");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
	}

	static Uri contact() {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
	}

	public static final class Contacts extends Empty {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String path = uri.getPath();
			// A Uri ending in /7 gives one row with id 7. Any other contact id gives an empty
			// cursor with the same column.
			if (path.startsWith("/contacts")) {
				return ContentUris.parseId(uri) == 7 ? row(new String[] {ContactsContract.Contacts._ID}, "7")
					: new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
			}
			if (path.startsWith("/data/phones")) {
				MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER});
				c.addRow(new Object[] {"555-0100"});
				c.addRow(new Object[] {"555-0199"});
				return c;
			}
			if (path.startsWith("/data/emails")) {
				return row(new String[] {Email.DATA}, "jane@example.org");
			}
			// Other data queries are assumed to pass at least two selection arguments, with the
			// MIME type second.
			String mime = args[1];
			if (mime.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				return row(new String[] {"data1"}, "Jane Doe");
			}
			if (mime.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
				return row(new String[] {StructuredPostal.POBOX, StructuredPostal.STREET, StructuredPostal.CITY,
					StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY,
					StructuredPostal.FORMATTED_ADDRESS},
					null, "1 Main St", "Springfield", "IL", "62701", "USA", "1 Main St\nSpringfield IL 62701");
			}
			// Any other MIME type gives an empty cursor with the requested columns, or data1 when
			// none are requested.
			return new MatrixCursor(projection == null ? new String[] {"data1"} : projection);
		}
	}

	public static final class Calendar extends Empty {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {CalendarContract.Calendars._ID,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME});
			c.addRow(new Object[] {1L, "Home"});
			c.addRow(new Object[] {2L, "Work"});
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only calendars 1 and 2 exist, so a higher calendar id is refused with a null Uri and
			// nothing is stored.
			if (values.getAsLong(CalendarContract.Events.CALENDAR_ID) > 2) {
				return null;
			}
			events.add(values);
			// The id is the new list size. For example, the third insert returns the Uri ending in
			// /3.
			return ContentUris.withAppendedId(uri, events.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Maps the id back to its slot, so id 3 is index 2. Deleting the same id twice returns
			// 0 the second time, because the slot is already null.
			int index = (int) ContentUris.parseId(uri) - 1;
			if (index >= 0 && index < events.size() && events.get(index) != null) {
				events.set(index, null);
				return 1;
			}
			return 0;
		}
	}

	/** The gallery: its content Uris lead to the picture's file through the DATA column. */
	public static final class Gallery extends Empty {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every Uri gets the same single row.
			return row(new String[] {android.provider.MediaStore.Images.Media.DATA}, galleryPath);
		}
	}

	static Uri galleryPicture(java.io.File file) {
		galleryPath = file.getPath();
		// The Uri's id is fixed; only the path behind it changes.
		return Uri.parse("content://media/external/images/media/5");
	}

	/**
	 * The values fill the columns in order.
	 */
	static MatrixCursor row(String[] columns, Object... values) {
		MatrixCursor c = new MatrixCursor(columns);
		c.addRow(values);
		return c;
	}

	/**
	 * By default, inserts return a null Uri, and deletes and updates report zero rows changed.
	 */
	public abstract static class Empty extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
