/*
 * Shows a date or time picker seeded from optional initial millis and reports the result to a
 * PickerCallback. All calendar work happens in UTC, so millis hold the wall-clock values the user
 * picks, and the current time is shifted the same way through DateValue.toUtcOffsetMillis. A flag
 * kept across recreation lets only the first set event through. The clear button appears only when
 * a date pick starts from a passed-in value.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class PickerDialogFragment extends BaseDialogFragment
    implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
  /**
   * Supplies the fields the picker does not change: the time of day for a date pick, and the date
   * for a time pick.
   */
  private long selectedMillis;
  private int mode;
  /**
   * Saved with the state so that, once one set has been reported, later set events are still
   * ignored after recreation.
   */
  private boolean callbackCalled = false;
  /**
   * Package-visible so ClearDateListener can call it and then drop it; it is not kept in the saved
   * state.
   */
  PickerCallback callback;

  public static PickerDialogFragment newInstance(Long initialDate, Integer pickerMode) {
    PickerDialogFragment f = new PickerDialogFragment();
    Bundle args = new Bundle();
    if (initialDate != null)
      args.putLong("PICKER_INITIAL_DATE", initialDate);
    if (pickerMode != null)
      args.putInt("PICKER_MODE", pickerMode);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      selectedMillis = savedInstanceState.getLong("date");
      mode = savedInstanceState.getInt("mode");
      callbackCalled = savedInstanceState.getBoolean("setCalled");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("date", selectedMillis);
    outState.putInt("mode", mode);
    outState.putBoolean("setCalled", callbackCalled);
  }

  public void setCallback(PickerCallback v) {
    callback = v;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The clear button depends on whether an initial date was passed, not on its value.
    boolean hasInitialDate = getArguments().containsKey("PICKER_INITIAL_DATE");
    mode = getArguments().getInt("PICKER_MODE", 0);
    // Without an initial date the picker opens on the current local time shifted into UTC terms,
    // so the UTC calendar shows the local wall clock.
    long now = DateValue.toUtcOffsetMillis(System.currentTimeMillis());
    selectedMillis = getArguments().getLong("PICKER_INITIAL_DATE", now);

    // Date picker for mode 0, time picker for mode 1
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // The UTC calendar yields the wall-clock fields of selectedMillis that seed the picker.
    c.clear();
    c.setTimeInMillis(selectedMillis);
    AlertDialog d = null;
    if (mode == 0) {
      d = new DatePickerDialog(getActivity(), this,
          c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    } else if (mode == 1) {
      // Only the US locale gets a 12-hour clock, and every other locale uses 24 hours.
      boolean is24Hour = !Locale.getDefault().equals(Locale.US);
      d = new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
          is24Hour);
    }
    // Clear date is offered only for a date pick that started from an existing value.
    if (mode == 0 && hasInitialDate) {
      d.setButton(DialogInterface.BUTTON_NEUTRAL, ResourceUtils.getString(R.string.clear_date),
          new ClearDateListener(this));
    }
    d.setCancelable(true);
    d.setCanceledOnTouchOutside(true);
    return applyDialogStyle(d);
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // Only the first set reaches the callback, and later ones in this fragment are dropped.
    if (callbackCalled)
      return;
    callbackCalled = true;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.setTimeInMillis(selectedMillis);
    // Replaces year, month and day but keeps the time of day from selectedMillis, so an initial
    // 14:30 stays 14:30 on the picked day, in UTC.
    c.set(year, month, day);
    long millis = c.getTimeInMillis();
    if (callback != null) {
      callback.onDateSet(millis);
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    if (callbackCalled)
      return;
    callbackCalled = true;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.setTimeInMillis(selectedMillis);
    // Only hour and minute change, and the day, seconds and milliseconds of selectedMillis are
    // kept.
    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
    c.set(Calendar.MINUTE, minute);
    long millis = c.getTimeInMillis();
    if (callback != null) {
      callback.onDateSet(millis);
    }
  }
}
