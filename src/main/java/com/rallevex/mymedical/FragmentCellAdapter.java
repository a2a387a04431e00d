/*
 * Shows the rows of a CellGridAdapter as a fixed list that is not tied to cursor positions, one
 * list row per grid row. Rows can't be added, deleted or edited as a whole. In edit mode, a tap on
 * a cell passes through to the normal text click for editable or header cells and opens a
 * quick-fill chooser for any other cell.
 */
package com.rallevex.mymedical;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

public class FragmentCellAdapter extends ContactListAdapter {

  public FragmentCellAdapter(Fragment fragment,
      RecordSource source, long id) {
    super(fragment, source, id);
  }

  @Override
  public boolean supportsContactInfo(int position) {
    return false;
  }

  @Override
  public boolean hasTray(int position) {
    return false;
  }

  @Override
  public final boolean tracksElementCounts() {
    return false;
  }

  @Override
  public final boolean allowsEmptyFields() {
    return true;
  }

  @Override
  public final boolean isRowAddable() {
    return false;
  }

  @Override
  public final boolean isRowDeletable() {
    return false;
  }

  @Override
  public final boolean isRowEditable() {
    return false;
  }

  @Override
  public int getCount() {
    // The row count comes from the field descriptors only when they are a CellGridAdapter; any
    // other descriptor type gives an empty list.
    return (fieldDescriptors instanceof CellGridAdapter)?
        ((CellGridAdapter) fieldDescriptors).getRowCount() : 0;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Every position has its own view type, so a recycled view is only reused for the same row,
   * whose label widths createView set for that row.
   */
  @Override
  public int getViewTypeCount() {
    return getCount();
  }

  @Override
  public int getItemViewType(int position) {
    return position;
  }

  /**
   * Every list position maps to cursor position 0.
   */
  @Override
  protected final int toCursorPosition(int position) {
    // Do NOTHING
    return 0;
  }

  @Override
  public View createView(int position) {
    ItemView itemView = (ItemView) super.createView(position);
    // The cast assumes the descriptors are a CellGridAdapter. A wide cell gets 2.2 times its label
    // width, cut to an int, e.g. 100 px becomes 220.
    CellGridAdapter adapter = (CellGridAdapter) fieldDescriptors;
    for (int i = 0, count = adapter.getFieldCount(position); i < count; i++) {
      if (adapter.isWide(position, i)) {
        itemView.setLabelWidth(i, (int) (itemView.getLabelWidth(i) * 2.2));
      }
    }
    return itemView;
  }

  @Override
  public void bindRow(int position, ItemView view) {
    super.bindRow(position, view);
    if (editMode) {
      // Both checks return false in this class, so the menu view stays hidden unless a subclass
      // overrides them.
      view.setMenuViewVisible(supportsContactInfo(position) || hasTray(position));
    }
  }

  @Override
  public void onTextClick(int position, TextView textView,
      ItemView itemView) {
    if (editMode) {
      // The item view's id is used as the grid row and the clicked position as the column in that
      // row.
      int row = itemView.getId();
      int col = position;

      if (fieldDescriptors.isEditable(row, col) ||
          fieldDescriptors.isHeader(row, col)) {
        super.onTextClick(position, textView, itemView);
      } else {
        String text = getDisplayValue(row, col);
        fieldDescriptors.getOptions(row, col);

        // The last argument tells the chooser whether the cell already shows a value.
        showQuickFill(textView, row, col, text != null);
      }
    }
  }
}
