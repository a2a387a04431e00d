/*
 * Writes the picked group name into the test editor's group text; clearing the selection leaves
 * the text unchanged.
 */
package com.rallevex.mymedical;

final class GroupPickListener implements ChoiceListener {
  final GroupClickListener parent;
  GroupPickListener(GroupClickListener parent) { this.parent = parent; }

  @Override
  public final void onItemSelected(String item, int index) {
    parent.fragment.getTestGroupText().setText(item);
  }

  @Override
  public final void onClearSelected() {
  }
}
