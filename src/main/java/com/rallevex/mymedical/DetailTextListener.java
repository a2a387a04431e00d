package com.rallevex.mymedical;

import android.widget.TextView;

/**
 * listen for an item to be selected from the picker
 */
final class DetailTextListener implements ChoiceListener {

  private final TextView view;
  private final int row;
  private final int column;
  final ItemListAdapter owner;
  
  /**
   * instantiate the callback object
   * 
   * @param adapterObj the adapter storing the value
   * @param textView the text view
   * @param r the row index
   * @param c the column index
   */
  DetailTextListener (ItemListAdapter adapterObj, final TextView textView, final int r, final int c) {
    owner = adapterObj;
    view = textView;
    row = r;
    column = c;
  }

  /**
   * only the text is stored; the position in the list is ignored
   */
  @Override
  public void onItemSelected (final String selectedItem, final int which) {
    owner.setValueAndStore(view, row, column, selectedItem);
  }

  
  @Override
  public void onClearSelected () {
    // clearing stores null rather than an empty string, through the same path as a selection
    owner.setValueAndStore(view, row, column, null);
  }
  
}
