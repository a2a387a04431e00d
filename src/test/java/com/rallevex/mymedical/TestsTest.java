/*
 * Covers the tests section on the phone layout. It imports CSV and TSV spreadsheets through the
 * file chooser and browses the results, grouped under each type's group. It also graphs and shares
 * those results, and creates, edits and deletes a test type in TestEditorActivity. Files are
 * written to Robolectric's external storage and handed to the import through pickFile. Results are
 * checked both on screen and by querying LocalStoreDatabase directly. TabletTest reuses write and
 * addField.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TestsTest extends AppTestBase {

	/**
	 * Creates any missing parent folders and overwrites an existing file with the given text,
	 * using the platform's default charset.
	 */
	static File write(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	static TestsSummaryActivity openTests(RecordSummaryActivity summary) {
		tapSection(summary, RecordSource.TESTS);
		return follow(summary, TestsSummaryActivity.class);
	}

	/**
	 * Confirms that the import menu item started FileChooserActivity for a result before pickFile
	 * answers it with the file.
	 */
	static void importFile(TestsSummaryActivity tests, File file) {
		clickMenu(tests, R.id.menu_item_import);
		Intent chooser = shadowOf(tests).peekNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		pickFile(tests, file);
	}

	/**
	 * Counts the test types stored for the record; the cursor is closed before the count is
	 * returned.
	 */
	static int identities(long record) {
		Cursor c = LocalStoreDatabase.getInstance().queryTestIdentitiesForRecord(record);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void importSpreadsheetsThenBrowseGroupedResults() throws Exception {
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		TestsSummaryActivity tests = openTests(summary);
		// labs.csv holds two blocks separated by a blank line. Its dates are quoted because they
		// contain commas. The Blood pressure block has an unnamed column between Systolic and
		// Diastolic.
		importFile(tests, write("labs.csv", "Cholesterol,Blood\nDate,LDL,HDL,Note\n\"Jan 5, 2012\",130,45,fasting\n"
			+ "\"Mar 7, 2013\",110,50,\n\nBlood pressure,Vitals\nDate,Systolic,,Diastolic\n\"Feb 1, 2013\",120,x,80\n"));
		importFile(tests, write("more.tsv", "Glucose\tBlood\nDate\tGlucose\n\"Apr 2, 2013\"\t95\n"));
		// The TSV file adds one more type, for a total of three on this record.
		assertEquals(3, identities(record));

		ListView list = list(tests);
		// Sections: BLOOD (Cholesterol, Glucose), VITALS (Blood pressure), after the header button.
		assertEquals(1 + 5, list.getCount());
		assertEquals("BLOOD", ((android.widget.TextView) list.getChildAt(1)).getText().toString());
		assertEquals("Cholesterol", ((android.widget.TextView) list.getChildAt(2)).getText().toString());

		tapRow(list, 2);
		ItemsActivity results = follow(tests, ItemsActivity.class);
		// Cholesterol has two result rows, one for each dated line in its block.
		assertEquals(2, list(results).getCount() - list(results).getHeaderViewsCount());
		ItemView first = row(results, 0);
		assertEquals("LDL", first.getLabel(1).getText().toString());
		assertEquals("130", first.getValueView(1).getText().toString());
		// Column 1 is LDL, with 130 from the first dated line, and column 3 is Note, with fasting.
		assertEquals("fasting", first.getValueView(3).getText().toString());

		Cursor bp = LocalStoreDatabase.getInstance().queryTestIdentityByName("Blood pressure");
		bp.moveToFirst();
		// The column with no header is stored in the schema under the generated name Field 2.
		assertTrue(bp.getString(bp.getColumnIndex("testSchema")).contains("Field 2"));
		bp.close();
	}

	@Test
	public void graphShowsTheStoredResults() throws Exception {
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		TestsSummaryActivity tests = openTests(summary);
		importFile(tests, write("labs.csv", "Cholesterol,Blood\nDate,LDL,HDL\n\"Jan 5, 2012\",130,45\n"
			+ "\"Mar 7, 2013\",110,50\n\"May 7, 2013\",100,\n"));
		ListView list = list(tests);
		tapRow(list, 2);
		ItemsActivity results = follow(tests, ItemsActivity.class);
		clickMenu(results, R.id.menu_item_graph);
		GraphActivity graph = follow(results, GraphActivity.class);
		// There are two series, LDL and HDL. LDL has three points but HDL only two, because the
		// May line leaves HDL empty. The first LDL point is 130.
		DataPoint[][] series = graph.loadPoints();
		assertEquals(2, series.length);
		assertEquals(3, series[0].length);
		assertEquals(2, series[1].length);
		assertEquals(130.0, series[0][0].y, 0.001);
		clickMenu(graph, R.id.menu_item_fit_graph);
		clickMenu(graph, R.id.menu_item_share);
		// Share starts a chooser for a result that wraps a send intent; its stream must point to a
		// non-empty image file.
		Intent chooser = shadowOf(graph).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		android.net.Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(image.getPath()).length() > 0);
	}

	@Test
	public void createEditAndDeleteATestType() throws Exception {
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		TestsSummaryActivity tests = openTests(summary);
		tests.findViewById(R.id.add_new_test_button).performClick();
		// The editor is built from a controller so that it can be recreated below.
		ActivityController<TestEditorActivity> editing = Robolectric.buildActivity(TestEditorActivity.class,
			shadowOf(tests).getNextStartedActivity()).setup().visible();
		TestEditorActivity editor = editing.get();
		// The list headers take no tap.
		tapRow(list(editor), 0);
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("TestFieldDialogFragment"));
		tapRow(list(tests), 0);
		// Tapping the tests list header starts nothing.
		assertNull(shadowOf(tests).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.edit_test_name_text)).setText("Thyroid");
		((EditText) editor.findViewById(R.id.edit_test_group_text)).setText("Blood");
		addField(editor, 0, "TSH", "0.4", "4.0", "mIU/L");
		// A field dialog left open while the editor is re-created edits the new editor's type.
		tapRow(list(editor), 2);
		editing.recreate();
		editor = editing.get();
		// The row count goes from 3 to 4 once the dialog that survived the re-creation saves T4.
		assertEquals(3, list(editor).getCount());
		android.app.Dialog field = dialog(editor, "TestFieldDialogFragment");
		((EditText) field.findViewById(R.id.field_name_text)).setText("T4");
		// The neutral button saves the field dialog, as it does in addField.
		press(field, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(4, list(editor).getCount());
		clickMenu(editor, R.id.menu_item_done);
		answer(tests, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// A new type's empty results list opens in edit mode.
		ItemsActivity results = follow(tests, ItemsActivity.class);
		// The range shows as 0.4 - 4, so 4.0 loses its trailing zero.
		assertEquals("TSH: 0.4 - 4\n", ((android.widget.TextView) list(results).getChildAt(0)).getText().toString());
		// The new type gets one result, with TSH in column 1 set to 2.5 and T4 in column 2 set to
		// 1.1. Leaving edit mode saves it.
		type(results, 0, 1, "2.5");
		type(results, 0, 2, "1.1");
		clickMenu(results, R.id.menu_item_edit);
		assertEquals(1, identities(record));
		// Edit the type: the fields swap places, and the stored values follow their names.
		tests = openTests(summary);
		// Swapping the two names reorders the stored values to match, giving 1.1 then 2.5.
		assertEquals("[\"1.1\",\"2.5\"]", editType(tests, record, "T4", "TSH"));
		// Fields added before and after the old ones leave their values where their names go.
		assertEquals("[\"\",\"1.1\",\"2.5\",\"\"]", editType(tests, record, "A", "T4", "TSH", "B"));

		clickMenu(tests, R.id.menu_item_edit);
		tapRow(list(tests), 2);
		choose(tests, "editIdentityFragment", "Delete");
		confirmTicked(tests, "deleteTestsFragment");
		assertEquals(0, identities(record));
		// Deleting the type removes it from the record and leaves no test types in the whole
		// store.
		assertEquals(0, LocalStoreDatabase.getInstance().queryTestIdentities().getCount());

		// A type saved from a preset is offered once among the presets.
		tests.findViewById(R.id.add_new_test_button).performClick();
		editor = follow(tests, TestEditorActivity.class);
		editor.findViewById(R.id.choose_preset_button).performClick();
		// Picking the Cholesterol preset and saving it must not add a second Cholesterol to the
		// preset list.
		assertEquals(1, presets(editor, "Cholesterol"));
		clickMenu(editor, R.id.menu_item_done);
		answer(tests, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		tests.findViewById(R.id.add_new_test_button).performClick();
		editor = follow(tests, TestEditorActivity.class);
		editor.findViewById(R.id.choose_preset_button).performClick();
		assertEquals(1, presets(editor, "Cholesterol"));
	}

	/** Gives the shown type the named fields, and returns the values stored for its result. */
	static String editType(TestsSummaryActivity tests, long record, String... names) {
		// Each name overwrites or adds the field at its index. Only the first TESTS row stored for
		// the record is read back.
		clickMenu(tests, R.id.menu_item_edit);
		tapRow(list(tests), 2);
		choose(tests, "editIdentityFragment", "Edit");
		TestEditorActivity editor = follow(tests, TestEditorActivity.class);
		for (int i = 0; i < names.length; i++) {
			addField(editor, i, names[i], "", "", "");
		}
		clickMenu(editor, R.id.menu_item_done);
		answer(tests, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Cursor c = LocalStoreDatabase.getInstance().queryRecords(RecordSource.TESTS, record);
		c.moveToFirst();
		String values = c.getString(c.getColumnIndex("testValues"));
		c.close();
		return values;
	}

	/** Counts the presets with the given name, and picks the first. */
	static int presets(TestEditorActivity editor, String name) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) dialog(editor, "TestPresetsFragment");
		int count = 0;
		// The list is walked from its end and every match is clicked, so the last click lands on
		// the first match. For example, matches at 4 and 1 are clicked in that order, and 1 is the
		// one picked.
		for (int i = dialog.getListView().getAdapter().getCount() - 1; i >= 0; i--) {
			Object item = dialog.getListView().getAdapter().getItem(i);
			if (item instanceof TestIdentity && name.equals(((TestIdentity) item).getName())) {
				count++;
				shadowOf(dialog).clickOnItem(i);
			}
		}
		// Lets the pick's effects run before the count is returned.
		idle();
		return count;
	}

	/**
	 * Taps the field row at index, past the list headers, fills in the four values and saves with
	 * the neutral button; empty strings leave the range and units blank.
	 */
	static void addField(TestEditorActivity editor, int index, String name, String low, String high, String units) {
		ListView fields = list(editor);
		tapRow(fields, index + fields.getHeaderViewsCount());
		android.app.Dialog dialog = dialog(editor, "TestFieldDialogFragment");
		((EditText) dialog.findViewById(R.id.field_name_text)).setText(name);
		((EditText) dialog.findViewById(R.id.field_range_low_text)).setText(low);
		((EditText) dialog.findViewById(R.id.field_range_high_text)).setText(high);
		((EditText) dialog.findViewById(R.id.field_units_text)).setText(units);
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
	}
}
