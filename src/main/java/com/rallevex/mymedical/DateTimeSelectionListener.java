package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * listen for the value set and to call the time picker if needed
 */
final class DateTimeSelectionListener implements PickerCallback {

  private final int row;
  private final int column;
  private final DateValue field;
  private final Integer type;
  final ItemListAdapter owner;
  private final TextView view;
  
  /**
   * @param adapterObj the adapter storing the value
   * @param val the value being set
   * @param r the row index
   * @param c the column index
   * @param types the date part to set
   * @param textView the text view
   */
  DateTimeSelectionListener (ItemListAdapter adapterObj, final DateValue val, final int r, 
      final int c, final Integer types, TextView textView) {
    owner = adapterObj;
    field = val;
    row = r;
    column = c;
    type = types;
    view = textView;
  }

  @Override
  public void onDateSet (final long value) {
    
    // the shared DateValue is updated first so format() below and the nested picker both see the
    // new value
    field.millis = value;
    
    owner.setLongValue(row, column, Long.valueOf(value), this.type);
    view.setText(this.field.format());
    
    // only when the adapter tracks element counts and the date part is 2, a second picker opens
    // with part 1, starting from the value just picked; the nested listener writes to the same
    // row, column and field
    if (owner.tracksElementCounts() && this.type.intValue() == 2) {
      Long val = Long.valueOf(value);
      final PickerDialogFragment dlgFrag =  PickerDialogFragment.newInstance(val, Integer.valueOf(1)); 
      PickerCallback listener = 
          new DateTimeNestedListener(this, field, row, column, type, view);
      dlgFrag.setCallback(listener);
      dlgFrag.show(owner.fragment.getFragmentManager(), "TimeDialogFragment");
    } 
        
  }

  @Override
  public void onDateCleared () {
    // clearing stores null but leaves field.millis as it was
    owner.setLongValue(row, column, null, this.type);
    view.setText("");
  }

}
