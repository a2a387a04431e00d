package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class RecordsTest extends AppTestBase {

	@Test
	public void addRecordFromTheMenuListsIt() {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_item_add_record);
		confirm(main, "createRecordConfirmationDialogFragment");
		ListView records = list(main);
		assertEquals(2, records.getCount() - records.getFooterViewsCount());
		assertEquals("My information", ((TextView) records.getChildAt(0).findViewById(R.id.record_row_name_text)).getText().toString());
		assertEquals("New record", ((TextView) records.getChildAt(1).findViewById(R.id.record_row_name_text)).getText().toString());
	}

	@Test
	public void summaryShowsAllSectionsWithCounts() {
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.ALLERGIES, record, "allergen", "Peanuts");
		insert(RecordSource.ALLERGIES, record, "allergen", "Penicillin");
		RecordSummaryActivity summary = openFirstRecord(main);
		ListView sections = list(summary);
		assertEquals(22, sections.getCount() - sections.getHeaderViewsCount());
		idle();
		list(summary);
		int row = RecordSource.ALLERGIES.ordinal() + sections.getHeaderViewsCount();
		TextView label = (TextView) sections.getChildAt(row).findViewById(R.id.summary_row_item_text);
		TextView count = (TextView) sections.getChildAt(row).findViewById(R.id.summary_row_item_count);
		assertEquals("Allergies", label.getText().toString());
		assertEquals("2", count.getText().toString());
	}

	@Test
	public void renameRecordAndEmptyNameGivesDefault() {
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		Button name = (Button) summary.findViewById(R.id.record_name_text);
		name.performClick();
		typeAndOk(summary, "RenameRecordDialogFragment", "Grandma");
		assertEquals("Grandma", name.getText().toString());
		name.performClick();
		typeAndOk(summary, "RenameRecordDialogFragment", "");
		assertEquals("New record", name.getText().toString());
		Cursor c = LocalStoreDatabase.getInstance().queryPatient(firstRecordId());
		assertEquals("New record", c.getString(c.getColumnIndex("patientTitle")));
		c.close();
	}

	@Test
	public void deleteRecordNeedsTheTick() {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_item_add_record);
		confirm(main, "createRecordConfirmationDialogFragment");
		RecordSummaryActivity summary = openFirstRecord(main);
		clickMenu(summary, R.id.menu_item_record_delete);
		android.app.Dialog confirm = dialog(summary, "deleteRecordConfirmationDialogFragment");
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(2, c.getCount());
		c.close();
		((CheckBox) confirm.findViewById(R.id.destructive_checkbox)).setChecked(true);
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(1, c.getCount());
		c.close();
	}
}
