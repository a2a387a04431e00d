/*
 * List adapter that builds calendar-aware rows and keeps each row's calendar event id in its
 * eventID column. The stored text is a prefix, a pipe and the id. getEventId parses the part after
 * the pipe, and setEventId rewrites only that part and keeps the prefix. Row views report
 * event-button clicks here, and they are passed on to the EventItemFragment, which opens the
 * event.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

public class EventListAdapter extends MediaListAdapter implements EventButtonListener {

	public EventListAdapter(Fragment frag, RecordSource source, long patientId) {
		super(frag, source, patientId);
	}

	@Override
	final ItemView createRowView(int recordId) {
		return new CalendarEventItemView(fragment.getActivity(), recordId);
	}

	/**
	 * Calendar changes are allowed only on Ice Cream Sandwich and later.
	 */
	public static boolean applyChanges() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@Override
	public final View createView(int recordId) {
		CalendarEventItemView view = (CalendarEventItemView) super.createView(recordId);
		view.setEventButtonListener(this);
		return view;
	}

	@Override
	public void bindRow(int recordId, ItemView view) {
		super.bindRow(recordId, view);
		// Show the event button if we are allowed to use calendar events and if this view has an event affiliated with it.
		((CalendarEventItemView) view).setEventViewVisible(applyChanges() && getEventId(recordId) != null);
	}

	/**
	 * Returns null when the field is empty or missing, has no pipe, or the text after the first
	 * pipe is not a number: "abc|42" gives 42, while "abc" and "abc|" give null.
	 */
	public final Long getEventId(int recordId) {
		Long rval = null;

		String eventId = getEventField(recordId, "eventID");

		if (eventId != null && eventId.contains("|")) {
			int pipe = eventId.indexOf("|");
			String idPart = eventId.substring(pipe + 1);

			try {
				rval = Long.parseLong(idPart);
			} catch (NumberFormatException ignored) {}
		}
		return rval;
	}

	/**
	 * With an id, "abc|7" becomes "abc|42" and a missing value becomes "|42". With null, "abc|7"
	 * becomes "abc" and a value without a pipe stays as it is. The change is then saved and the
	 * list refreshed.
	 */
	public final void setEventId(int recordId, Long eventId) {
		ContentValues contentValues = getRowValues(recordId, true);

		String formerEventValue = getEventField(recordId, "eventID");
		String newEventValue;

		if (eventId == null) {
			if (formerEventValue != null && formerEventValue.contains("|")) {
				newEventValue = formerEventValue.substring(0, formerEventValue.indexOf("|"));
			} else {
				newEventValue = formerEventValue;
			}
		} else {
			String value = String.valueOf(eventId);
			if (formerEventValue == null) {
				newEventValue = "|" + value;
			} else {
				if (formerEventValue.contains("|")) {
					formerEventValue = formerEventValue.substring(0, formerEventValue.indexOf("|"));
				}
				newEventValue = formerEventValue + "|" + value;
			}

		}

		contentValues.put("eventID", newEventValue);
		saveChanges();
		notifyDataSetChanged();
	}

	/**
	 * Returns null for a null field name; otherwise the named field of this row is read as a date
	 * value through getLongField.
	 */
	public final DateValue getEventInfo(int recordId, String field) {
		DateValue rval;
		if (field == null) {
			rval = null;
		} else {
			ContentValues cv = getRowValues(recordId, false);

			int cursorPosition = toCursorPosition(recordId);
			rval = getLongField(cursorPosition, cv, field);
		}
		return rval;
	}

	public final String getEventField(int recordId, String field) {
		String rval = null;
		if (field != null) {
			ContentValues cv = getRowValues(recordId, false);
			rval = getStringField(toCursorPosition(recordId), cv, field);
			// An empty string counts as absent, so callers only check for null.
			if (rval != null && rval.length() == 0) {
				rval = null;
			}
		}
		return rval;
	}

	@Override
	public final void onEventButtonClick(ItemView view) {
		// The view's id serves as the row position passed to viewEvent.
		int position = view.getId();
		((EventItemFragment) fragment).viewEvent(position);
	}
}
