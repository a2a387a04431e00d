/*
 * Stores the state of the ascending toggle in a shared preferences editor under
 * "pref_key_sort_ascends_" plus the source index. Nothing is saved until SortDoneListener commits
 * that same editor.
 */
package com.rallevex.mymedical;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SortAscendingListener implements CompoundButton.OnCheckedChangeListener {
  final SortDialogFragment fragment;
  /**
   * SortDialogFragment passes RecordSource.getIndex() here, which matches the key suffix
   * RecordSource reads.
   */
  private final int sourceOrdinal;

  private final SharedPreferences.Editor editor;

  SortAscendingListener(SortDialogFragment fragment,
      SharedPreferences.Editor editor,
      int sourceOrdinal) {
    this.fragment = fragment;
    this.editor = editor;
    this.sourceOrdinal = sourceOrdinal;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView,
      boolean isChecked) {
    editor.putBoolean("pref_key_sort_ascends_" + sourceOrdinal,
        isChecked);
  }
}
