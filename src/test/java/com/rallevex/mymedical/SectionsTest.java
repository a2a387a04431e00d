/*
 * Exercises editing inside record sections: typing and quick-fill, dates and how precisely they
 * are shown, and derived values such as BMI, age and the refill button. It also covers sharing,
 * sorting, filling an item from a picked contact, calendar events and moving items to another
 * section. Items are seeded with insert and read back with count and stored, so each check covers
 * both the screen and what was saved. The tests switch edit mode off through the edit menu before
 * reading stored values. Calendar tests install HostProviders and set the calendar id preference
 * first.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;

public class SectionsTest extends AppTestBase {

	@Test
	public void editItemsAddTypeQuickFillDateAndDelete() {
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		ItemsActivity items = openSection(summary, RecordSource.CURRENT_MEDICATIONS);
		clickMenu(items, R.id.menu_item_edit);
		clickMenu(items, R.id.menu_item_add);
		type(items, 0, 1, "10 mg");
		// The row's first button opens a quick-fill list; the chosen entry becomes the drug name.
		row(items, 0).getRowButton(0).performClick();
		choose(items, "quickFillFragment", "Metformin");
		type(items, 1, 0, "Aspirin");
		row(items, 1).getValueView(3).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog(items, "DateTimeDialogFragment");
		// DatePicker months count from 0, so month 2 is March, shown as "Mar 14, 2012".
		picker.updateDate(2012, 2, 14);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Mar 14, 2012", row(items, 1).getValueView(3).getText().toString());
		row(items, 1).getRowButton(3).performClick();
		// Narrowing the date to its year changes the display to "2012" and is what stores the
		// startDateElements value checked below.
		choose(items, "DateTimeAttributesFragment", "Year");
		assertEquals("2012", row(items, 1).getValueView(3).getText().toString());
		clickMenu(items, R.id.menu_item_edit);

		assertEquals(2, count(RecordSource.CURRENT_MEDICATIONS, record));
		// Stored order is not screen order: Aspirin, typed into row 1, reads back at index 0, and
		// Metformin at 1.
		assertEquals("Aspirin", stored(RecordSource.CURRENT_MEDICATIONS, record, 0, "drugName"));
		assertEquals("8", stored(RecordSource.CURRENT_MEDICATIONS, record, 0, "startDateElements"));
		assertEquals("Metformin", stored(RecordSource.CURRENT_MEDICATIONS, record, 1, "drugName"));
		assertEquals("10 mg", stored(RecordSource.CURRENT_MEDICATIONS, record, 1, "dose"));
		items.finish();
		items = openSection(summary, RecordSource.CURRENT_MEDICATIONS);
		assertEquals(2, list(items).getCount());
		clickMenu(items, R.id.menu_item_edit);
		contextMenu(items, 0, R.id.menu_item_delete);
		// Row 0 after reopening is Aspirin, since Metformin is what remains.
		confirm(items, "DeleteItemFragment");
		clickMenu(items, R.id.menu_item_edit);
		assertEquals(1, count(RecordSource.CURRENT_MEDICATIONS, record));
		assertEquals("Metformin", stored(RecordSource.CURRENT_MEDICATIONS, record, 0, "drugName"));
	}

	@Test
	public void derivedValuesFollowTheirInputs() {
		MainActivity main = startMain();
		long record = firstRecordId();
		// Milliseconds in a day. Death is 80 × 366 days, about 80.2 years, after a birth date at
		// the epoch, so the shown age must read 80.
		long day = 86400000L;
		insert(RecordSource.FAMILY_HISTORY, record, "name", "Grandpa", "dateOfBirth", "0", "dateOfBirthElements", "1",
			"dateOfDeath", String.valueOf(80L * 366 * day), "dateOfDeathElements", "1");
		insert(RecordSource.PRESCRIPTIONS, record, "drugName", "Lisinopril",
			"refillDate", String.valueOf(System.currentTimeMillis() + 3 * day), "refillDateElements", "1");
		RecordSummaryActivity summary = openFirstRecord(main);

		ItemsActivity info = openSection(summary, RecordSource.GENERAL_INFORMATION);
		clickMenu(info, R.id.menu_item_edit);
		type(info, 2, 2, "70 in");
		type(info, 2, 3, "150 lbs");
		// The imperial formula 703 × 150 / 70², about 21.52, rounds to the 21.5 shown.
		assertEquals("21.5", row(info, 2).getValueView(4).getText().toString());
		row(info, 2).getValueView(4).performClick();
		dialog(info, "bmiDialogFragment");
		// Out of touch mode, as the app starts here, the date field takes no focus and keeps its date.
		row(info, 2).getValueView(0).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog(info, "DateTimeDialogFragment");
		// Month 4 is May, because DatePicker months start at 0.
		picker.updateDate(1980, 4, 2);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		clickMenu(info, R.id.menu_item_edit);
		android.database.Cursor patient = LocalStoreDatabase.getInstance().queryPatient(record);
		// The date of birth reaches the patient row, not just the item view.
		assertFalse(patient.isNull(patient.getColumnIndex("dateOfBirth")));
		patient.close();
		assertTrue(row(info, 2).getValueView(0).getText().toString().startsWith("May 2, 1980"));
		info.finish();

		ItemsActivity family = openSection(summary, RecordSource.FAMILY_HISTORY);
		assertTrue(row(family, 0).getValueView(3).getText().toString().contains("(age 80"));

		ItemsActivity prescriptions = openSection(summary, RecordSource.PRESCRIPTIONS);
		android.widget.ImageView refill = row(prescriptions, 0).getRowButton(3);
		assertEquals(android.view.View.VISIBLE, refill.getVisibility());
		refill.performClick();
		dialog(prescriptions, "refillDateDialogFragment");

		ItemsActivity eyesight = openSection(summary, RecordSource.EYESIGHT);
		// Eyesight shows as list rows rather than the glasses form: the form field is absent and
		// there are four rows.
		assertTrue(eyesight.findViewById(R.id.eyesight_eyeglasses_od_dist_sph_text) == null);
		assertEquals(4, list(eyesight).getCount());
	}

	@Test
	public void shareAndSortASection() {
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.ALLERGIES, record, "allergen", "Peanuts", "severity", "Severe");
		insert(RecordSource.ALLERGIES, record, "allergen", "Dust", "severity", "Mild");
		RecordSummaryActivity summary = openFirstRecord(main);
		ItemsActivity items = openSection(summary, RecordSource.ALLERGIES);
		// Before any sort is chosen, Dust is the first row.
		assertEquals("Dust", row(items, 0).getValueView(0).getText().toString());

		clickMenu(items, R.id.menu_item_export);
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(items).getNextStartedActivity();
		// Export starts a chooser; the inner share intent's subject joins the record and section
		// names, and its text holds the items.
		android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("My information - Allergies", share.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString().contains("Peanuts"));

		clickMenu(items, R.id.menu_item_sort);
		android.app.AlertDialog sort = (android.app.AlertDialog) dialog(items, "SortingDialogFragment");
		// Picks the third sort option with ascending turned off. Peanuts then leads, and it still
		// leads after reopening, so the choice is kept.
		org.robolectric.Shadows.shadowOf(sort).clickOnItem(2);
		((android.widget.ToggleButton) sort.findViewById(R.id.sort_ascending_toggle_button)).setChecked(false);
		press(sort, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Peanuts", row(items, 0).getValueView(0).getText().toString());
		items.finish();
		items = openSection(summary, RecordSource.ALLERGIES);
		assertEquals("Peanuts", row(items, 0).getValueView(0).getText().toString());
	}

	@Test
	public void pickedContactFillsTheItem() {
		HostProviders.install();
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		ItemsActivity contacts = openSection(summary, RecordSource.EMERGENCY_CONTACTS);
		clickMenu(contacts, R.id.menu_item_edit);
		contextMenu(contacts, 0, R.id.menu_item_choose_contact);
		// The picked contact's name, both phone numbers in order and the email fill a single item.
		answer(contacts, android.app.Activity.RESULT_OK, new android.content.Intent().setData(HostProviders.contact()));
		clickMenu(contacts, R.id.menu_item_edit);
		assertEquals("Jane Doe", stored(RecordSource.EMERGENCY_CONTACTS, record, 0, "name"));
		assertEquals("555-0100", stored(RecordSource.EMERGENCY_CONTACTS, record, 0, "mainPhone"));
		assertEquals("555-0199", stored(RecordSource.EMERGENCY_CONTACTS, record, 0, "alternatePhone"));
		assertEquals("jane@example.org", stored(RecordSource.EMERGENCY_CONTACTS, record, 0, "email"));

		ItemsActivity directives = openSection(summary, RecordSource.ADVANCE_DIRECTIVES);
		clickMenu(directives, R.id.menu_item_edit);
		contextMenu(directives, 1, R.id.menu_item_choose_contact);
		answer(directives, android.app.Activity.RESULT_OK, new android.content.Intent().setData(HostProviders.contact()));
		// A contact removed before the pick returns is ignored.
		contextMenu(directives, 1, R.id.menu_item_choose_contact);
		// Id 8 is unknown to the contacts provider, so its query is empty and the name picked
		// earlier stays.
		answer(directives, android.app.Activity.RESULT_OK, new android.content.Intent()
			.setData(android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 8)));
		clickMenu(directives, R.id.menu_item_edit);
		assertEquals("Jane Doe", stored(RecordSource.ADVANCE_DIRECTIVES, record, 0, "name"));
	}

	@Test
	public void putEventsOnTheCalendarAndTakeOneOff() {
		HostProviders.install();
		// Calendar 1 is one that HostProviders accepts.
		setPreference("pref_calendar_id", "1");
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.OFFICE_VISITS, record, "visitDate", "1700006400000",
			"visitDateElements", "1", "doctor", "Dr. Brown", "purpose", "Checkup");
		RecordSummaryActivity summary = openFirstRecord(main);
		ItemsActivity visits = openSection(summary, RecordSource.OFFICE_VISITS);
		clickMenu(visits, R.id.menu_item_edit);
		// A whole day keeps its midnight UTC east of Greenwich too.
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The default zone is changed only around the calendar action and restored straight after,
		// so later steps keep the JVM default.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		contextMenu(visits, 0, R.id.menu_item_calendar);
		java.util.TimeZone.setDefault(zone);
		assertEquals(1700006400000L, (long) HostProviders.events.get(0).getAsLong(android.provider.CalendarContract.Events.DTSTART));
		assertEquals(1, HostProviders.events.size());
		assertEquals(1L, (long) HostProviders.events.get(0).getAsLong(android.provider.CalendarContract.Events.CALENDAR_ID));
		assertTrue(HostProviders.events.get(0).getAsString(android.provider.CalendarContract.Events.TITLE).contains("Dr. Brown"));
		// The stored event id follows a bar; here it is 1, the first event the provider returned.
		assertEquals("|1", stored(RecordSource.OFFICE_VISITS, record, 0, "eventID"));
		row(visits, 0).findViewById(R.id.item_calendar_event_button).performClick();
		android.content.Intent open = org.robolectric.Shadows.shadowOf(visits).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.android.calendar/events/1", open.getDataString());
		// Running the calendar action again on an item that has an event removes it: the provider
		// slot becomes null and eventID is emptied.
		contextMenu(visits, 0, R.id.menu_item_calendar);
		assertEquals(null, HostProviders.events.get(0));
		assertEquals("", stored(RecordSource.OFFICE_VISITS, record, 0, "eventID"));
		// A calendar that refuses the event leaves the item off it.
		setPreference("pref_calendar_id", "3");
		// Calendar 3 makes the provider return null, so no id is saved.
		contextMenu(visits, 0, R.id.menu_item_calendar);
		assertEquals("", stored(RecordSource.OFFICE_VISITS, record, 0, "eventID"));
		setPreference("pref_calendar_id", "1");
		visits.finish();

		// Refills and upcoming tests carry the record's name as visits do, except on "My information".
		// A date stored without its elements goes on as a whole day.
		String now = String.valueOf(System.currentTimeMillis());
		insert(RecordSource.PRESCRIPTIONS, record, "drugName", "Lisinopril", "refillDate", now);
		insert(RecordSource.UPCOMING_TESTS, record, "testName", "Cholesterol", "testDate", now, "testDateElements", "1");
		assertEquals("Refill Lisinopril", calendarTitle(summary, RecordSource.PRESCRIPTIONS));
		assertEquals("Cholesterol", calendarTitle(summary, RecordSource.UPCOMING_TESTS));
		long jane = LocalStoreDatabase.getInstance().insertPatient("Jane Roe");
		android.content.ContentValues name = new android.content.ContentValues();
		name.put("name", "Jane Roe");
		// The record's name is written into its GENERAL_INFORMATION row as well as its title.
		LocalStoreDatabase.getInstance().updateRecord(jane, RecordSource.GENERAL_INFORMATION, name);
		insert(RecordSource.OFFICE_VISITS, jane, "visitDate", now, "visitDateElements", "1", "doctor", "Dr. Brown", "purpose", "Checkup");
		insert(RecordSource.PRESCRIPTIONS, jane, "drugName", "Lisinopril", "refillDate", now, "refillDateElements", "1");
		insert(RecordSource.UPCOMING_TESTS, jane, "testName", "Cholesterol", "testDate", now, "testDateElements", "1");
		// A fresh main screen is started; the titles carrying the new record's name show that
		// openFirstRecord reached that record this time.
		summary = openFirstRecord(startMain());
		assertEquals("Jane Roe: appointment with Dr. Brown - Checkup", calendarTitle(summary, RecordSource.OFFICE_VISITS));
		assertEquals("Refill Lisinopril for Jane Roe", calendarTitle(summary, RecordSource.PRESCRIPTIONS));
		assertEquals("Jane Roe: Cholesterol test", calendarTitle(summary, RecordSource.UPCOMING_TESTS));
	}

	/** Puts the first item of a section on the calendar and gives the event's title. */
	static String calendarTitle(RecordSummaryActivity summary, RecordSource source) {
		ItemsActivity items = openSection(summary, source);
		clickMenu(items, R.id.menu_item_edit);
		contextMenu(items, 0, R.id.menu_item_calendar);
		items.finish();
		// Takes the last event in the list. If the calendar refused the new one, an earlier
		// event's title would come back.
		return HostProviders.events.get(HostProviders.events.size() - 1)
			.getAsString(android.provider.CalendarContract.Events.TITLE);
	}

	@Test
	public void moveMedicationToPastAndUpcomingTestToResults() {
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.CURRENT_MEDICATIONS, record, "drugName", "Amoxicillin", "isCurrent", "1");
		insert(RecordSource.UPCOMING_TESTS, record, "testName", "Cholesterol",
			"testDate", String.valueOf(System.currentTimeMillis()), "testDateElements", "1");
		RecordSummaryActivity summary = openFirstRecord(main);

		ItemsActivity current = openSection(summary, RecordSource.CURRENT_MEDICATIONS);
		clickMenu(current, R.id.menu_item_edit);
		contextMenu(current, 0, R.id.menu_item_move);
		confirm(current, "MoveItemFragment");
		clickMenu(current, R.id.menu_item_edit);
		assertEquals(0, count(RecordSource.CURRENT_MEDICATIONS, record));
		// The moved medication leaves the current list and appears in past medications.
		assertEquals("Amoxicillin", stored(RecordSource.PAST_MEDICATIONS, record, 0, "drugName"));

		ItemsActivity upcoming = openSection(summary, RecordSource.UPCOMING_TESTS);
		clickMenu(upcoming, R.id.menu_item_edit);
		contextMenu(upcoming, 0, R.id.menu_item_move);
		confirm(upcoming, "MoveItemFragment");
		clickMenu(upcoming, R.id.menu_item_edit);
		assertEquals(0, count(RecordSource.UPCOMING_TESTS, record));
		// The moved upcoming test becomes one test identity for the record.
		android.database.Cursor tests = LocalStoreDatabase.getInstance().queryTestIdentitiesForRecord(record);
		assertEquals(1, tests.getCount());
		tests.close();
	}
}
