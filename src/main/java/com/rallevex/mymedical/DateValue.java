/*
 * Holds a timestamp with an optional element code and formats it at the detail that code selects.
 * It also reads the last element code chosen in DateElementsDialog. toUtcOffsetMillis turns local
 * wall-clock millis into values that read the same when shown in UTC, which is how format and
 * PickerDialogFragment treat them.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Milliseconds since the epoch (January 1, 1970)
 * elements, if present, selects the display format, where:
 * 1 = date
 * 2 = date and time
 * 4 = month and year
 * 8 = year
 */
public final class DateValue {
  Long millis;
  Integer elements;

  public DateValue(Long ms, Integer e) {
    millis = ms;
    elements = e;
  }

  public DateValue(long millis, int elements) {
    this(Long.valueOf(millis), Integer.valueOf(elements));
  }

  public static long toUtcOffsetMillis(long localMillis) {
    TimeZone tz = TimeZone.getDefault();
    // Adds the default zone's offset at that instant; the UTC term is always zero. For example, at
    // +2 hours the instant of 10:00 local (08:00 UTC) becomes millis that format as 10:00 in UTC.
    return localMillis + tz.getOffset(localMillis) - TimeZone.getTimeZone("UTC").getOffset(localMillis);
  }

  public static int getMostRecentDateElements(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // 1, the date-only code, is returned until DateElementsDialog has stored a choice.
    return prefs.getInt("pref_key_most_recent_dat_elements", 1);
  }

  public boolean isPartial() {
    // True for null, 1 and 2, the codes that carry a full day; month-year (4) and year (8) give
    // false.
    return elements == null || elements == 1 || elements == 2;
  }

  public String format() {
    if (millis == null) {
      return null;
    } else {
      // A null code formats as date only, and so does any unknown code through the default case.
      int elements = this.elements != null ? this.elements : 1;
      DateFormat formatter;
      switch (elements) {
        case 1:
        default:
          formatter = SimpleDateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
          break;
        case 2:
          formatter = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
          break;
        case 4:
          formatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
          break;
        case 8:
          formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
          break;
      }
      // Formatting in UTC shows the stored millis as the wall-clock value picked, matching
      // toUtcOffsetMillis and the UTC calendars in PickerDialogFragment.
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      return formatter.format(millis);
    }
  }
}
