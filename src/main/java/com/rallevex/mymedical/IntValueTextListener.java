package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * listen for a value to be entered using the number picker dialog
 */
final class IntValueTextListener implements DateElementsListener {

  private final int row;
  private final int column;
  private final DateValue field;
  final ItemListAdapter owner;
  private final TextView view;
  
  /**
   * @param adapterObj the adapter storing the value
   * @param r the row index
   * @param c the column index
   * @param val the field to set
   * @param textView the text view
   */
  IntValueTextListener (ItemListAdapter adapterObj, final int r, final int c, DateValue val,
      TextView textView) {
    owner = adapterObj;
    row = r;
    column = c;
    field = val;
    view = textView;
  }

  @Override
  public void onElementsSelected (final int value) {
    
    // the stored value is the field's current millis; the entered number goes in the last argument
    owner.setLongValue(row, column, field.millis, Integer.valueOf(value));
    String displayValue = owner.getDisplayValue(row, column);
    // the adapter may return no display value, in which case the view is emptied
    view.setText(displayValue != null ? displayValue : "");
    
  }

}
