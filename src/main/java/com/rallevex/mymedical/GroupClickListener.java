/*
 * Opens a single-choice dialog that lists the given group names. The pick reaches the editor
 * through GroupPickListener, which uses this listener's fragment field to write the chosen name
 * into the test group text.
 */
package com.rallevex.mymedical;

import android.view.View;

import java.util.Set;

final class GroupClickListener implements View.OnClickListener {
  final TestEditorFragment fragment;
  private final Set<String> set;

  GroupClickListener(TestEditorFragment fragment,
      Set<String> set) {
    this.fragment = fragment;
    this.set = set;
  }

  @Override
  public final void onClick(View v) {
    // The dialog lists the names in the set's iteration order.
    ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(
        ResourceUtils.getString(R.string.group_under),
        set.toArray(new String[0]));
    dialog.setListener(new GroupPickListener(this));
    dialog.show(fragment.getActivity().getSupportFragmentManager(),
        "TestGroupDialogFragment");
  }
}
