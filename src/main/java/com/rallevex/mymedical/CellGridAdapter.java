/*
 * Describes a grid of named fields as rows of names, which subclasses supply by overriding
 * getNames. It picks an input type for each cell by checking first whether the cell is a header,
 * then whether it is a reference, then its field name.
 */
package com.rallevex.mymedical;

import android.content.Context;

public class CellGridAdapter extends ContactInfoAdapter {
  /**
   * Filled once at construction from getNames; the base version gives an empty grid with zero
   * rows.
   */
  private String[][] cells = getNames();

  protected String[][] getNames() {
    return new String[][]{};
  }

  public CellGridAdapter(Context context, RecordSource source) {
    super(context, source);
  }

  public final int getRowCount() {
    return cells.length;
  }

  /**
   * Finds name within the given row through ArrayUtils.indexOf; row must be a valid index into
   * cells.
   */
  public final int indexOfInRow(int row, String name) {
    return ArrayUtils.indexOf((Object[]) cells[row], (Object) name);
  }

  @Override
  public final int getFieldCount(int row) {
    return cells[row].length;
  }

  @Override
  public final String getName(int row, int column) {
    return cells[row][column];
  }

  public boolean isWide(int row, int column) {
    return false;
  }

  @Override
  public int getInputType(int row, int column) {
    int inputType;
    // Order matters: a header cell gets code 8 even when it is named "phone". For other cells, a
    // name equal to "phone" ignoring case or ending in "Phone" (e.g. "homePhone") gets 32.
    if (isHeader(row, column)) {
      inputType = toInputType(8);
    } else if (isReference(row, column)) {
      inputType = toInputType(2);
    } else {
      String name = getName(row, column);
      if (name.equalsIgnoreCase("phone") || name.endsWith("Phone")) {
        inputType = toInputType(32);
      } else if (name.equalsIgnoreCase("email")) {
        inputType = toInputType(16);
      } else {
        inputType = toInputType(1);
      }
    }
    return inputType;
  }
}
