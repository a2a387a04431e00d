package com.rallevex.mymedical;

/** Interface to be implemented by a class that expects to be notified to date element changes. */
public abstract interface DateElementsListener {
  /**
   * elements uses the DateValue codes 1, 2, 4 or 8.
   */
  public abstract void onElementsSelected(int elements);
}
