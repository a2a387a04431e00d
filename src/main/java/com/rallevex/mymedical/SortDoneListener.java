/*
 * Saves the sort dialog's pending choices when OK is pressed, then asks the list fragment, if one
 * is set, to refresh its adapter.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class SortDoneListener implements DialogInterface.OnClickListener {
  private final SharedPreferences.Editor editor;
  final SortDialogFragment fragment;
  SortDoneListener(SortDialogFragment fragment,
      SharedPreferences.Editor editor
      ) {
    this.fragment = fragment;
    this.editor = editor;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The commit comes before the refresh, so later reads of the sort preferences see the new
    // values.
    editor.commit();
    if (fragment.sortListener != null) {
      fragment.sortListener.refreshAdapter();
    }
  }
}
