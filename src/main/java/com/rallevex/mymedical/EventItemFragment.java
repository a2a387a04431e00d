/*
 * Lets rows be put on or taken off the device calendar through the context menu. A row counts as
 * on the calendar when the adapter's getEventId returns non-null. Adding inserts an event into the
 * calendar provider and stores the new id through setEventId, while removing deletes that event
 * and clears the id. Date, title, description and location come from overridable hooks that return
 * null here, and the target calendar comes from a preference.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.TimeZone;

public class EventItemFragment extends AttachFileRepFragment {
	/**
	 * Patient name; set only when the record has a name and is not titled as the user's own
	 * information, otherwise null.
	 */
	String contactName;

	public ItemListAdapter createAdapter() {
		Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(getRecordId());
		if (!cursor.getString(cursor.getColumnIndex("patientTitle")).equals(ResourceUtils.getString(R.string.my_information))
				&& !cursor.isNull(cursor.getColumnIndex("name"))) {
			contactName = cursor.getString(cursor.getColumnIndex("name"));
		}
		cursor.close();
		return new EventListAdapter(this, getItemType(), getRecordId());
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((ItemContextMenuInfo) menuInfo).position;

		if (((EventListAdapter) getAdapter()).getEventId(position) == null) {
			getAdapter();
			// The add item also needs the calendar API level and a non-negative calendar id.
			boolean showAdd = EventListAdapter.applyChanges() && getCalendarId() >= 0;
			if (showAdd) {
				// getDateFieldName() is null here, so getEventInfo returns null and no add item
				// appears unless a subclass supplies a field.
				DateValue dateValue = ((EventListAdapter) getAdapter()).getEventInfo(position, getDateFieldName());
				if (dateValue == null || dateValue.millis == null) {
					showAdd = false;
				} else {
					Integer presence = dateValue.elements;
					// An elements value of null, 1 or 2 allows adding and any other value hides
					// the item; the row also needs a non-empty title.
					showAdd = presence == null || presence == 1 || presence == 2;
					if (showAdd) {
						String title = getTitle(position);
						showAdd = title != null && title.length() > 0;
					}
				}
			}

			if (showAdd) {
				menu.add(0, R.id.menu_item_calendar, 0, R.string.put_on_calendar);
			}
		} else {
			getAdapter();
			if (EventListAdapter.applyChanges()) {
				menu.add(0, R.id.menu_item_calendar, 0, R.string.take_off_calendar);
			}
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean rval;
		if (item.getItemId() == R.id.menu_item_calendar) {
			rval = true;
			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			int position = ((ItemContextMenuInfo) menuInfo).position;

			if (((EventListAdapter) getAdapter()).getEventId(position) == null) {
				DateValue dateValue = ((EventListAdapter) getAdapter()).getEventInfo(position, getDateFieldName());
				if (dateValue == null || dateValue.millis == null) {
					// Cannot create event dates with null information.
				} else {
					long rawTime = dateValue.millis;
					// Stored dates read their wall-clock time in UTC. A timed event takes off the
					// local offset to reach its instant: for UTC-5 the local offset is -18000000, so
					// 18000000 ms are added and 09:00 as stored is 09:00 local. An all-day event
					// stays at midnight UTC, as the calendar requires.
					TimeZone tz = TimeZone.getDefault();
					int tzOffset = tz.getOffset(rawTime);

					TimeZone tzGmt = TimeZone.getTimeZone("UTC");
					int tzGmtOffset = tzGmt.getOffset(rawTime);

					if (dateValue.elements != null && dateValue.elements == 2) {
						rawTime += tzGmtOffset - tzOffset;
					}

					// Only an elements value of 2 makes a timed event; null or any other value
					// makes an all-day event.
					boolean isAllDay = dateValue.elements == null || dateValue.elements != 2;
					// Each event lasts one hour from its start, so a start of 09:00 ends at 10:00.
					long endTime = rawTime + 3600000;

					ContentResolver contentResolver = getActivity().getContentResolver();
					ContentValues contentVals = new ContentValues();
					contentVals.put(Events.DTSTART, rawTime);
					contentVals.put(Events.DTEND, endTime);
					contentVals.put(Events.ALL_DAY, isAllDay);
					String title = getTitle(position);
					if (title != null && title.length() > 0) {
						contentVals.put(Events.TITLE, title);
					}
					String description = getDescription(position);
					if (description != null && description.length() > 0) {
						contentVals.put(Events.DESCRIPTION, description);
					}
					String location = getLocation(position);
					if (location != null && location.length() > 0) {
						contentVals.put(Events.EVENT_LOCATION, location);
					}
					contentVals.put(Events.CALENDAR_ID, getCalendarId());
					// The event's timezone is the device default, the same zone whose offset
					// adjusted the start time.
					contentVals.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

					Uri eventUri = contentResolver.insert(Events.CONTENT_URI, contentVals);
					// The provider's new row id is the last path segment of the returned Uri, and
					// it is stored after the row's prefix. A provider that refuses the event
					// returns null, and the item stays off the calendar.
					if (eventUri != null) {
						long eventId = Long.parseLong(eventUri.getLastPathSegment());

						((EventListAdapter) getAdapter()).setEventId(position, eventId);
					}
				}
			} else {
				// Removal deletes the provider row by its id before the stored id is cleared.
				Long eventId = ((EventListAdapter) getAdapter()).getEventId(position);
				Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);

				getActivity().getContentResolver().delete(deleteUri, null, null);
				((EventListAdapter) getAdapter()).setEventId(position, (Long)null);
			}
		} else {
			rval = super.onContextItemSelected(item);
		}
		return rval;
	}

	/**
	 * Subclass hooks, each returning null here: a null date field keeps the add item hidden, and
	 * null texts leave those event columns unset.
	 */
	protected String getDateFieldName() {
		return null;
	}

	protected String getTitle(int position) {
		return null;
	}

	protected String getLocation(int position) {
		return null;
	}

	protected String getDescription(int position) {
		return null;
	}

	@SuppressLint("NewApi")
	private long getCalendarId() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing preference, or one that does not parse as a long, falls back to the default
		// string resource.
		String id = preferences.getString("pref_calendar_id", "");

		long rval;
		try {
			rval = Long.parseLong(id);
		} catch (NumberFormatException e) {
			rval = Long.parseLong(ResourceUtils.getString(R.string.pref_calendar_id_default));
		}

		return rval;
	}

	@SuppressLint("NewApi")
	public final void viewEvent(int position) {
		// Expects the row to have a stored event id, as rows with a visible event button do, and
		// opens that event in the calendar app.
		long eventId = ((EventListAdapter) getAdapter()).getEventId(position);
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

		Intent viewEventIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
		startActivity(viewEventIntent);
	}
}
