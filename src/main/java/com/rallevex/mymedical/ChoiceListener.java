package com.rallevex.mymedical;

/** choice selection interface */
public interface ChoiceListener {

  /**
   * callback for receiving the selected item and the original item position in the list
   * 
   * @param value the value of the item
   * @param position the position of the item in the list
   */
  void onItemSelected (final String value, final int position);
  
  /**
   * callback for the selection being cleared
   */
  void onClearSelected ();
  
}
