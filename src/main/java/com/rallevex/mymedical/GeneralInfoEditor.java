/*
 * Edits one patient's general information through the cell grid that GeneralInfoDataSource
 * describes. It keeps bmi in step with height and weight, shows the age beside the date of birth,
 * stores a unit with height and weight, and fills employer, occupation and photo from a device
 * contact. Saved changes that touch the photo or title are announced with a local broadcast.
 */
package com.rallevex.mymedical;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

public final class GeneralInfoEditor extends FragmentCellAdapter {
	
	public GeneralInfoEditor(
			Fragment fragment, RecordSource source, long recordId) {
		super(fragment, source, recordId);
	}

	@Override
	public final Cursor queryCursor() {
		LocalStoreDatabase db = LocalStoreDatabase.getInstance();
		return db.queryPatient(entityId);
	}
	
	@Override
	final FieldValueProvider createFieldDescriptors() {
		Context context = fragment.getActivity();
		return new GeneralInfoDataSource(context);
	}

	@Override
	protected final void setStringValue(int table, int index, String value) {
		super.setStringValue(table, index, value);
		String name = fieldDescriptors.getName(table, index);
		// After height or weight is stored, bmi in the same row is recomputed from both display
		// values and written through the base setter.
		if(name.equals("height") 
				|| name.equals("weight")) {
			GeneralInfoDataSource source = (GeneralInfoDataSource)fieldDescriptors;
			int heightIndex = source.indexOfInRow(
					table, "height");
			int weightIndex = source.indexOfInRow(
					table, "weight");
			String heightText = getDisplayValue(table, heightIndex);
			String weightText = getDisplayValue(table, weightIndex);
			String bmi = MeasurementFormatter.computeBmi(heightText, weightText);
			super.setStringValue(table, 
					source.indexOfInRow(table, "bmi"), bmi);
		}
	}
	
	@Override
	protected final String getDisplayValue(int table, int index) {
		String value = super.getDisplayValue(table, index);
		if(table == 2) {
			String name = fieldDescriptors.getName(table, index);
			if(name.equals("dateOfBirth")) {
				// The row values give the birth date in millis. When it is present, the display
				// becomes the date_and_age string, built from the formatted date and the age
				// between now (passed through DateValue.toUtcOffsetMillis) and that date.
				ContentValues values = getRowValues(table, false);
				Long dobMillis = getLongField(0, values, name).millis;
				if(dobMillis != null) {
					long nowMillis = System.currentTimeMillis();
					String format = MeasurementFormatter.formatAge(
							DateValue.toUtcOffsetMillis(nowMillis), 
							dobMillis);
					value = String.format(
							ResourceUtils.getString(
									R.string.date_and_age), 
									value, format);
				}
			}
		}
		return value;
	}
	
	@Override
	public final void updateItem(ContentValues values, Cursor cursor) {
		// The title is read from this adapter's own cursor, not from the cursor argument, and is
		// put into values before the derived columns are stripped and the base update runs.
		Cursor queryCursor = this.cursor;
		int titleIndex = queryCursor.getColumnIndex("patientTitle");
		String patientTitle = queryCursor.isNull(titleIndex) ? 
				null : queryCursor.getString(titleIndex);
		PatientCursor.setPatientTitle(values, patientTitle);
		PatientCursor.stripDerivedColumns(values);
		
		super.updateItem(values, cursor);
		
		// LocalBroadcastManager delivers this only to receivers in the app's own process.
		if(values.containsKey("patientPhoto") 
				|| values.containsKey("patientTitle")) {
			LocalBroadcastManager lbm = 
					LocalBroadcastManager.getInstance(fragment.getActivity());
			Intent intent = new Intent(
					"com.rallevex.mymedical.action.updaterecords").putExtra(
					"com.rallevex.mymedical.extra.classname", getClass().getName());
			lbm.sendBroadcast(intent);
		}
	}
	
	@Override
	protected final void setValueAndStore(TextView view, int table, int index, String value) {
		String name = fieldDescriptors.getName(table, index);
		if(name.equals("height") 
				|| name.equals("weight")) {
			// For height and weight, the view's text is the chosen unit, which is combined with
			// the entered number before storing.
			String selectedUnit = view.getText().toString();
			value = TestResultsAdapter.formatValueWithUnit(selectedUnit, value);
		}
		super.setValueAndStore(view, table, index, value);
	}
	
	@Override
	public final void onTextClick(int table, TextView view, ItemView parent) {
		// Clicks outside edit mode do nothing.
		if(editMode) {
			int index = parent.getId();
			// When the looked-up name is bmi, a dialog about automatic calculation opens instead
			// of the editor.
			if(fieldDescriptors.getName(index, table).equals("bmi")) {
				int titleId = R.string.body_mass_index;
				int messageId = R.string.bmi_autocalculation_message;
				MessageDialogFragment dialog = MessageDialogFragment.newInstance(titleId, messageId);
				dialog.show(fragment.getFragmentManager(), "bmiDialogFragment");
			}
			else {
				super.onTextClick(table, view, parent);
			}
		}
	}
	
	@Override
	public final boolean supportsContactInfo(int recordIndex) {
		// Only record 0 takes contact data.
		return recordIndex == 0;
	}
	
	@Override
	public final void setContactInfo(ContactLookup contact, int recordIndex) {
		// Employer and occupation stay null when the contact has no organization row and are still
		// written, which clears (1, 0) employer and (1, 1) occupation.
		String employer = null, occupation = null;
		byte[] photoBytes = null;
		byte[] thumbnailBytes = null;
		Cursor orgCursor = contact.queryContactData(
				ContactsContract.CommonDataKinds.Organization.COMPANY, 
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if(orgCursor != null) {
			if(orgCursor.moveToFirst()) {
				employer = orgCursor.getString(0);
			}
			orgCursor.close();
		}
		setStringValue(1, 0, employer);
		
		orgCursor = contact.queryContactData(
				ContactsContract.CommonDataKinds.Organization.TITLE, 
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if(orgCursor != null) {
			if(orgCursor.moveToFirst()) {
				occupation = orgCursor.getString(0);
			}
			orgCursor.close();
		}
		setStringValue(1, 1, occupation);
		
		// The photo query runs only on Honeycomb and later; on older versions no photo is copied.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contact.contactId));
			Uri photoUri = Uri.withAppendedPath(contactUri, 
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			ContentResolver cr = contact.resolver;
			Cursor photoCursor = cr.query(photoUri, new String[] {
					ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
			if(photoCursor != null) {
				if(photoCursor.moveToFirst()) {
					photoBytes = photoCursor.getBlob(0);
				}
				photoCursor.close();
			}
		}
		
		if(photoBytes != null) { 
			ContentValues values = new ContentValues(1);
			if(photoBytes != null) {
				// The photo is decoded, scaled and re-encoded as JPEG; if decoding fails,
				// patientPhoto is stored as null.
				Bitmap thumbnail = BitmapFactory.decodeByteArray(
						photoBytes, 0, photoBytes.length);
				if(thumbnail != null) {
					thumbnail = BitmapUtils.scaleAndRotate(thumbnail, true, 0);
					thumbnailBytes = BitmapUtils.toJpegBytes(thumbnail);
				}
			}
			values.put("patientPhoto", thumbnailBytes);
			LocalStoreDatabase db = LocalStoreDatabase.getInstance();
			// The photo goes straight to the database rather than through the grid values.
			db.updateRecord(entityId, RecordSource.GENERAL_INFORMATION, values);
		}
		
		// Pending grid edits such as employer and occupation are saved and the grid is refreshed
		// before the base handler runs.
		saveChanges();
		notifyDataSetChanged();
		super.setContactInfo(contact, recordIndex);
	}
}
