package com.rallevex.mymedical;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stores the picked sort column, the item's position in the title list, under
 * "pref_key_sort_index_" plus the source index. The value is held in the shared editor until the
 * OK button commits it.
 */
final class SortChoiceListener implements DialogInterface.OnClickListener {
  final SortDialogFragment fragment;
  private final int sourceOrdinal;

  private final  SharedPreferences.Editor editor;

  SortChoiceListener(SortDialogFragment fragment,
      SharedPreferences.Editor editor,
      int sourceOrdinal) {
    this.fragment = fragment;
    this.editor = editor;
    this.sourceOrdinal = sourceOrdinal;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    editor.putInt("pref_key_sort_index_" + sourceOrdinal,
        which);
  }
}
