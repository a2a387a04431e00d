/*
 * Receives the picker's result: the chosen UTC-based millis, or notice that the date was cleared.
 */
package com.rallevex.mymedical;

public abstract interface PickerCallback {
  public abstract void onDateSet(long milliseconds);
  public abstract void onDateCleared();
}
