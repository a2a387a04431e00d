/*
 * Loads the patient's birth date once per adapter and reuses it for every row. Values in other
 * columns pass through unchanged.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

/**
 * This adapter adds the patient's age to the immunization date column, showing how old the
 * patient was on that date.
 */
public final class ImmunizationListAdapter extends MediaListAdapter {

  private Long cachedBirthDate;

  public ImmunizationListAdapter(Fragment callback, RecordSource formSource, long patientID){
    super(callback, formSource, patientID);
  }

  /**
   * The boxed field stays null until the first call. A birth date of 0 or less is cached too and
   * turns the age text off.
   */
  private long applyChanges() {
    if(cachedBirthDate == null) {
      Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(entityId);
      cachedBirthDate = cursor.getLong(cursor.getColumnIndex("dateOfBirth"));
      cursor.close();
    }
    return cachedBirthDate;
  }

  @Override
  protected final String getDisplayValue(int position, int fieldInd) {
    String val = super.getDisplayValue(position, fieldInd);
    String name = fieldDescriptors.getName(position, fieldInd);

    if(applyChanges()>0) {

      if(name.equals("immunizationDate")) {
        ContentValues cv = getRowValues(position, false);
        int cursorPos = toCursorPosition(position);
        DateValue dv = getLongField(cursorPos, cv, name);
        // The age is added only when the stored date has millis and isPartial() reports true. The
        // shown date and the age are the two format arguments of date_and_age.
        if(dv.millis!=null && dv.isPartial()) {
          String age = MeasurementFormatter.formatAge(dv.millis, applyChanges());
          val = String.format(ResourceUtils.getString(R.string.date_and_age), val, age);
        }
      }
    }
    return val;
  }
}
