/*
 * Handles the picker's clear-date button by reporting onDateCleared to the picker's callback.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

final class ClearDateListener implements DialogInterface.OnClickListener {
  final PickerDialogFragment picker;

  ClearDateListener(PickerDialogFragment p) {
    picker = p;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (picker.callback != null) {
      picker.callback.onDateCleared();
      // Dropping the callback means the clear is reported at most once.
      picker.callback = null;
    }
  }
}
