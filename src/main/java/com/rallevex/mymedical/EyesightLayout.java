/*
 * Turns the plain rows of an item view into grids for the eyeglasses and contact-lens
 * prescriptions. For each named field, addSection removes the row's label, menu button and value,
 * then moves the value view into a slot of an inflated GridLayout. The grid is then spliced into
 * the RelativeLayout chain between the rows just before and after the moved range.
 * EyesightRecordAdapter calls addEyeglassesSection for position 1 and addContactsSection for
 * position 2 once the rows exist.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class EyesightLayout extends MediaTrayItemView {
  public EyesightLayout(Context context, int rowIndex) {
    super(context, rowIndex);
  }

  @Override
  protected void initRows() {
    super.initRows();
  }

  protected void addEyeglassesSection(EyesightFieldSpec fieldSpec) {
    // Names and ids pair by index, so each field's value takes the grid slot with the matching id
    // and both arrays must keep the same length and order.
    addSection(fieldSpec, 1, R.layout.eyesight_eyeglasses_view,
        new String[] {
            "odSph",
            "odCyl",
            "odAxis",
            "osSph",
            "osCyl",
            "osAxis",
            "bifocalRight",
            "bifocalLeft",
        },
        new int[] {
            R.id.eyesight_eyeglasses_od_dist_sph_text,
            R.id.eyesight_eyeglasses_od_dist_cyl_text,
            R.id.eyesight_eyeglasses_od_dist_axis_text,
            R.id.eyesight_eyeglasses_os_dist_sph_text,
            R.id.eyesight_eyeglasses_os_dist_cyl_text,
            R.id.eyesight_eyeglasses_os_dist_axis_text,
            R.id.eyesight_eyeglasses_od_near_sph_text,
            R.id.eyesight_eyeglasses_os_near_sph_text,
        });
  }

  protected void addContactsSection(EyesightFieldSpec fieldSpec) {
    addSection(fieldSpec, 2, R.layout.eyesight_content_lenses_view,
        new String[] {
            "contactsOdSph",
            "contactsOsSph",
        },
        new int[] {
            R.id.eyesight_contacts_od_text,
            R.id.eyesight_contacts_os_text,
        });
  }

  /**
   * The names should cover one unbroken run of rows, since only the neighbours just outside that
   * run are relinked to the grid.
   */
  private void addSection(EyesightFieldSpec fieldSpec, int sectionIndex, int layoutResId, String[] names, int[] ids) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    GridLayout grid = (GridLayout) inflater.inflate(layoutResId, null);

    int idx = -1;
    int first = Integer.MAX_VALUE;
    int last = Integer.MIN_VALUE;
    for (String name : names) {
      ++idx;
      // indexOfInRow turns the field name into its row within the section, the index shared by the
      // values, labels and menuButtons arrays.
      int rowIndex = fieldSpec.indexOfInRow(sectionIndex, name);
      View valueView = values[rowIndex];
      removeView(labels[rowIndex]);
      removeView(menuButtons[rowIndex]);
      removeView(values[rowIndex]);

      View gridChildElement = grid.findViewById(ids[idx]);
      // Move the value view into the grid, taking the layout parameters of the placeholder cell it replaces.
      valueView.setLayoutParams((GridLayout.LayoutParams) gridChildElement.getLayoutParams());
      grid.removeView(gridChildElement);
      grid.addView(valueView);

      // Tracks the lowest and highest row moved; if the fields sat in rows 2 to 9, prior would be
      // row 1 and next row 10.
      first = first <= rowIndex ? first : rowIndex;
      last = last >= rowIndex ? last : rowIndex;
    }
    View prior = null;
    View next = null;
    if (first > 0) {
      prior = values[first - 1];
    }
    if (last < getRowCount() - 1) {
      next = values[last + 1];
    }

    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // With no row above, the grid goes below the item header instead.
    if (prior == null)
      relativeParams.addRule(RelativeLayout.BELOW, R.id.item_header);
    else
      relativeParams.addRule(RelativeLayout.BELOW, prior.getId());
    grid.setLayoutParams(relativeParams);
    addView(grid);

    // The grid gets a fresh id so the following row can be placed below it.
    int gridId = ResourceUtils.generateViewId();
    grid.setId(gridId);
    if (next != null) {
      // The next row keeps its other rules, and its BELOW rule now points at the grid instead of
      // at a removed row.
      relativeParams = (RelativeLayout.LayoutParams) next.getLayoutParams();
      relativeParams.addRule(RelativeLayout.BELOW, gridId);
      next.setLayoutParams(relativeParams);
    }
  }
}
