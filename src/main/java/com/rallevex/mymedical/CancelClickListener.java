/*
 * Handles the negative button of a DestructiveConfirmDialog by telling the optional
 * ConfirmListener the action was denied, then dismissing the dialog.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
  final DestructiveConfirmDialog owner;
  private final ConfirmListener callback;
  private final AlertDialog dialog;

  CancelClickListener(DestructiveConfirmDialog d, ConfirmListener l, AlertDialog alertDialog) {
    owner = d;
    callback = l;
    dialog = alertDialog;
  }

  @Override
  public void onClick(View v) {
    // A null listener is skipped, and the dialog is dismissed either way.
    if (callback != null) {
      callback.onDeny();
    }
    dialog.dismiss();
  }
}
