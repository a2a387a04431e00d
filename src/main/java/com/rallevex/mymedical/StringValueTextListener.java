package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * listen for a text value to be entered
 */
final class StringValueTextListener implements TextInputListener {

  private final int row;
  private final int column;
  final ItemListAdapter owner;
  private final TextView view;
  
  /**
   * @param adapterObj the adapter storing the value
   * @param r the row index
   * @param c the column index
   * @param textView the text view
   */
  StringValueTextListener (ItemListAdapter adapterObj, final int r, final int c, final TextView textView) {
    owner = adapterObj;
    row = r;
    column = c;
    view = textView;
  }

  @Override
  public void onTextEntered (final String mainValue) {
    
    // the value is stored before the view is updated, and the view shows the entered text as it is
    // rather than a display value read back from the adapter
    owner.setStringValue(row, column, mainValue);
    view.setText(mainValue);
    
  }

}
