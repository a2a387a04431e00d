/*
 * Lists family history entries and, for the date of death, appends the age at death. The age is
 * computed from the stored birth and death dates and shown with the date-and-age format string.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.support.v4.app.Fragment;

public final class FamilyHistoryListAdapter extends MediaListAdapter {
  public FamilyHistoryListAdapter(Fragment fragment, RecordSource t, long recordId) {
    super(fragment, t, recordId);
  }

  private static boolean isDatePresent(DateValue value) {
    // Only dates with millis and a full-day element code (null, 1 or 2) count, so month-year or
    // year-only dates give no age.
    return value != null && value.millis != null && value.isPartial();
  }

  @Override
  protected String getDisplayValue(int section, int position) {
    String result = super.getDisplayValue(section, position);
    String name = fieldDescriptors.getName(section, position);
    if (name.equals("dateOfDeath")) {
      ContentValues values = getRowValues(section, false);
      int idx = toCursorPosition(section);
      DateValue birth = getLongField(idx, values, "dateOfBirth");
      DateValue death = getLongField(idx, values, "dateOfDeath");
      String age = null;
      // Both dates must qualify; a year-only birth date, for example, leaves the death date shown
      // alone.
      if (isDatePresent(birth) && isDatePresent(death)) {
        age = MeasurementFormatter.formatAge(death.millis, birth.millis);
      }
      if (age != null) {
        String format = ResourceUtils.getString(R.string.date_and_age);
        result = String.format(format, result, age);
      }
    }
    return result;
  }
}
