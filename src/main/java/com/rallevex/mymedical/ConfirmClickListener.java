/*
 * Handles the positive button of a DestructiveConfirmDialog, letting the action through only once
 * the confirmation checkbox is ticked.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

final class ConfirmClickListener implements View.OnClickListener {
  final DestructiveConfirmDialog owner;
  private final CheckBox checkBox;
  private final ConfirmListener callback;
  private final AlertDialog dialog;

  ConfirmClickListener(DestructiveConfirmDialog d, CheckBox cb, ConfirmListener l, AlertDialog alertDialog) {
    owner = d;
    checkBox = cb;
    callback = l;
    dialog = alertDialog;
  }

  @Override
  public void onClick(View v) {
    // Without the tick the dialog stays open and a toast asks the user to confirm first. With it,
    // the optional listener hears onConfirm and the dialog closes.
    if (checkBox.isChecked()) {
      if (callback != null) {
        callback.onConfirm();
      }
      dialog.dismiss();
    } else {
      ToastHelper.showToast(R.string.please_confirm_first);
    }
  }
}
