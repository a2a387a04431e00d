/*
 * Gives the advance directives section its cursor and cell setup, and splits each edit into two
 * writes. Code status and living will are saved to the general information record, while every
 * other value goes through the inherited update. Only location 1 has a tray and contact info.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;

public final class AdvanceDirectivesEditor extends FragmentCellAdapter {

	public AdvanceDirectivesEditor(Fragment fragment, RecordSource source,
			long recordId) {
		super(fragment, source, recordId);
	}

	@Override
	public final Cursor queryCursor() {
		return LocalStoreDatabase.getInstance()
				.queryAdvanceDirectivesWithPatient(this.entityId);
	}

	@Override
	final FieldValueProvider createFieldDescriptors() {
		return new AdvanceDirectivesSection(fragment.getActivity());
	}

	@Override
	public final void updateItem(ContentValues values, Cursor cursor) {
		// The general information table needs special treatment
		ContentValues section = new ContentValues();

		// Each of the two keys is copied into section and then removed from values, so the values
		// later passed to super no longer contain it.
		if (values.containsKey("codeStatus")) {
			section.put("codeStatus", values.getAsString("codeStatus"));
			values.remove("codeStatus");
		}

		if (values.containsKey("livingWill")) {
			section.put("livingWill", values.getAsString("livingWill"));
			values.remove("livingWill");
		}

		if (section.size() > 0) {
			// The record_id column of the cursor's current row names the general information
			// record that receives the moved keys.
			long successRole = cursor.getLong(cursor.getColumnIndex("record_id"));
			LocalStoreDatabase.getInstance().updateRecord(successRole,
					RecordSource.GENERAL_INFORMATION, section);
		}

		// Super runs only when another column is left, so an edit that touched just codeStatus or
		// livingWill makes one database write.
		if (values.size() > 0)
			super.updateItem(values, cursor);
	}

	@Override
	public final boolean hasTray(int location) {
		// Only location 1, the power of attorney, has a tray and contact info.
		return location == 1;
	}

	@Override
	public final boolean supportsContactInfo(int location) {
		return location == 1;
	}

	@Override
	public final long mediaIdAt(int location) {
		// Reads the _ID column at whatever row the cursor is on when called.
		return cursor.getLong(cursor
				.getColumnIndex(BaseColumns._ID));
	}
}
