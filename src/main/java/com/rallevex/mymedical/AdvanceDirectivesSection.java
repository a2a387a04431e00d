/*
 * Describes the cells of the advance-directives record for CellGridAdapter. There are two sections
 * of named fields, and labels and section titles come from string resources chosen by section
 * index. Per-field rules decide editing, reference styling, options and width, and each rule finds
 * its field by name through getName. getLabel indexes the resource array by the same rowIndex, so
 * each label array must list its titles in the order given in getNames.
 */
package com.rallevex.mymedical;

import android.content.Context;

public final class AdvanceDirectivesSection extends CellGridAdapter {
  public AdvanceDirectivesSection(Context context) {
    super(context, RecordSource.ADVANCE_DIRECTIVES);
  }

  @Override
  protected String[][] getNames() {
    // Section 0 holds the end-of-life fields and section 1 the power-of-attorney contact fields,
    // matching the resources picked in getLabel and getTableName.
    return new String[][] {
      new String[] {
        "livingWill",
        "codeStatus",
      },
      new String[] {
        "name",
        "address",
        "mainPhone",
        "email",
        "additional",
      },
    };
  }

  /** Override to return the label for the given cell. */
  @Override
  public String getLabel(int section, int rowIndex) {
    int resId = 0;
    switch (section) {
      case 0: resId = R.array.adv_dir_end_of_life_titles; break;
      case 1: resId = R.array.adv_dir_power_of_attorney_titles; break;
    }
    return ResourceUtils.getStringArray(resId)[rowIndex];
  }

  @Override
  public String getTableName(int section) {
    int resId = 0;
    switch (section) {
      case 0: resId = R.string.advance_directives; break;
      case 1: resId = R.string.durable_power_of_attorney_for_health; break;
    }
    return ResourceUtils.getString(resId);
  }

  @Override
  public boolean isEditable(int section, int rowIndex) {
    // livingWill is the only field here that cannot be edited, yet getOptions still gives it
    // yes/no choices.
    return !getName(section, rowIndex).equals("livingWill");
  }

  @Override
  public boolean isHeader(int section, int rowIndex) {
    return false;
  }

  @Override
  public boolean isReference(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    return name.equals("additional") || name.equals("address") ||
        name.equals("codeStatus");
  }

  @Override
  public boolean hasOptions(int section, int rowIndex) {
    // codeStatus always offers options, while any other field offers them only when
    // hasMultipleValues holds for the cell.
    return getName(section, rowIndex).equals("codeStatus") || hasMultipleValues(section, rowIndex);
  }

  @Override
  public String[] getOptions(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    // Fixed lists come first: livingWill gets yes/no and codeStatus the life-support types. Any
    // other cell with multiple values offers those values, and the rest return null.
    if (name.equals("livingWill")) {
      return ResourceUtils.getStringArray(R.array.yes_no);
    }
    if (name.equals("codeStatus")) {
      return ResourceUtils.getStringArray(R.array.life_support_types);
    }
    if (hasMultipleValues(section, rowIndex)) {
      return getValues(section, rowIndex);
    }
    return null;
  }

  @Override
  public boolean isWide(int section, int rowIndex) {
    // Only the living-will cell is laid out wide.
    return getName(section, rowIndex).equals("livingWill");
  }
}
