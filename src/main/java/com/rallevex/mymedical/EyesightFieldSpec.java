/*
 * Describes the eyesight record for CellGridAdapter in four sections: impairment, eyeglasses
 * prescription, contact lenses and notes. Labels and section titles come from resource arrays
 * indexed by section and row. Per-field rules decide which cells are headers, reference-styled,
 * numeric or wide, and which offer the millimetre unit. EyesightLayout and EyesightRecordAdapter
 * look fields up here by name, so a renamed field must be renamed there too.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.text.InputType;

public final class EyesightFieldSpec extends CellGridAdapter {
  public EyesightFieldSpec(Context context) {
    super(context, RecordSource.EYESIGHT);
  }

  @Override
  protected String[][] getNames() {
    // Row order must match the label arrays in getLabel, and EyesightLayout finds the prescription
    // and contact fields in sections 1 and 2 by these names.
    return new String[][] {
        new String[] {
            "visualAcuity",
            "blindness",
            "colorBlindness",
            "impairmentNote",
        },
        new String[] {
            "glassesPrescribedOn",
            "glassesExpiresOn",
            "odSph",
            "odCyl",
            "odAxis",
            "osSph",
            "osCyl",
            "osAxis",
            "bifocalRight",
            "bifocalLeft",
            "pupillaryDistance",
        },
        new String[] {
            "contactsPrescribedOn",
            "contactsExpiresOn",
            "contactsOdSph",
            "contactsOsSph",
        },
        new String[] {
            "bifocalNote",
            "glassesNote",
            "contactsNote",
        },
    };
  }

  /** Override to return the label for the given cell. */
  @Override
  public String getLabel(int section, int rowIndex) {
    int resId = 0;
    switch (section) {
      case 0: resId = R.array.eyesight_impairment_titles; break;
      case 1: resId = R.array.eyesight_eyeglasses_titles; break;
      case 2: resId = R.array.eyesight_contacts_titles; break;
      case 3: resId = R.array.eyesight_notes_titles; break;
    }
    // The row index picks the label at the same position in the section's resource array.
    return ResourceUtils.getStringArray(resId)[rowIndex];
  }

  @Override
  public String getTableName(int section) {
    int resId = 0;
    switch (section) {
      case 0: resId = R.string.visual_impairment; break;
      case 1: resId = R.string.eyeglasses; break;
      case 2: resId = R.string.contact_lenses; break;
      case 3: resId = R.string.eyesight_notes; break;
    }
    return ResourceUtils.getString(resId);
  }

  @Override
  public boolean isHeader(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    // The prescribed and expiry dates of glasses and contacts show as headers instead of ordinary
    // rows.
    return name.equals("glassesPrescribedOn") || name.equals("glassesExpiresOn") ||
        name.equals("contactsPrescribedOn") || name.equals("contactsExpiresOn");
  }

  @Override
  public boolean isReference(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    // All notes, and every impairment field except visualAcuity, are reference-styled; the
    // prescription sections never are.
    return section == 3 || (section == 0 && !name.equals("visualAcuity"));
  }

  @Override
  public boolean hasOptions(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    // Only pupillaryDistance offers options, and getOptions returns the millimetre unit for any
    // cell, relying on this check.
    return name.equals("pupillaryDistance");
  }

  @Override
  public String[] getOptions(int section, int rowIndex) {
    // The single option is the abbreviated millimetre unit, which
    // EyesightRecordAdapter.setValueAndStore combines with the typed number.
    String[] allOptions = new String[] {
        ResourceUtils.getString(R.string.millimeters_abbrev),
    };
    return allOptions;
  }

  @Override
  public int getInputType(int section, int rowIndex) {
    String name = getName(section, rowIndex);
    // Acuity and prescription fields take signed decimals, such as -1.25 for a sphere. Dates,
    // notes and pupillaryDistance keep the superclass input type.
    String[] numericNames = new String[] {
        "visualAcuity",
        "contactsOdSph",
        "contactsOsSph",
        "odSph",
        "odCyl",
        "odAxis",
        "osSph",
        "osCyl",
        "osAxis",
        "bifocalRight",
        "bifocalLeft",
    };
    if (!ArrayUtils.contains(numericNames, name))
      return super.getInputType(section, rowIndex);

    // The signed and decimal flags allow a leading minus and a decimal point on the numeric
    // keyboard.
    int result = InputType.TYPE_CLASS_NUMBER;
    result |= InputType.TYPE_NUMBER_FLAG_SIGNED;
    result |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
    return result;
  }

  @Override
  public boolean isWide(int section, int rowIndex) {
    // pupillaryDistance is the only wide cell.
    return getName(section, rowIndex).equals("pupillaryDistance");
  }
}
