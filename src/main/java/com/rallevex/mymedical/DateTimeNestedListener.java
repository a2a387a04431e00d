/*
 * Handles the time picker opened after a date is picked, writing the value through the date
 * listener's adapter and updating the shown text.
 */
package com.rallevex.mymedical;

import android.widget.TextView;

final class DateTimeNestedListener implements PickerCallback {

  private final int row;
  private final int column;
  private final DateValue field;
  private final Integer type;
  final DateTimeSelectionListener parent;
  private final TextView view;
  
  DateTimeNestedListener (DateTimeSelectionListener parentListener, final DateValue val, 
      final int r, final int c, final Integer types,
      TextView textView) {
    parent = parentListener;
    field = val;
    row = r;
    column = c;
    type = types;
    view = textView;
  }

  @Override
  public void onDateSet (final long value) {
    
    // The DateValue is shared with the parent listener, so format() reflects the new value.
    field.millis = value;
    
    parent.owner.setLongValue(row, column, Long.valueOf(value), this.type);
    view.setText(this.field.format());
    
  }

  @Override
  public void onDateCleared() {
  }

}
