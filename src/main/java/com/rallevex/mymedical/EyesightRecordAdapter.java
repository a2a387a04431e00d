/*
 * Binds an eyesight record to its views, querying it by entityId and using EyesightFieldSpec for
 * field rules and EyesightLayout for each section's view. Once the base view is built, section 1
 * gets its eyeglasses grid and section 2 its contacts grid. Binding section 0 sets or clears the
 * acuity hint according to edit mode.
 */
package com.rallevex.mymedical;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class EyesightRecordAdapter extends FragmentCellAdapter {
  public EyesightRecordAdapter(Fragment fragment, RecordSource t, long recordId) {
    super(fragment, t, recordId);
  }

  @Override
  public Cursor queryCursor() {
    return LocalStoreDatabase.getInstance().queryEyesight(entityId);
  }

  @Override
  final FieldValueProvider createFieldDescriptors() {
    return new EyesightFieldSpec(fragment.getActivity());
  }

  @Override
  final ItemView createRowView(int position) {
    return new EyesightLayout(fragment.getActivity(), position);
  }

  @Override
  public View createView(int position) {
    EyesightLayout v = (EyesightLayout) super.createView(position);
    // Position here is the section index, so 1 is eyeglasses and 2 contacts, the same indices
    // EyesightLayout passes to addSection.
    if (position == 1) {
      v.addEyeglassesSection((EyesightFieldSpec) fieldDescriptors);
    } else if (position == 2) {
      v.addContactsSection((EyesightFieldSpec) fieldDescriptors);
    }
    return v;
  }

  @Override
  public void bindRow(int position, ItemView rowView) {
    super.bindRow(position, rowView);
    if (position == 0) {
      EditText valueView = rowView.getValueView(
          ((EyesightFieldSpec) fieldDescriptors).indexOfInRow(position, "visualAcuity"));
      // The hint is cleared outside edit mode so an empty acuity value shows blank when viewing.
      if (editMode) {
        valueView.setHint(R.string.visual_acuity_placeholder);
      } else {
        valueView.setHint("");
      }
    }
  }

  @Override
  protected void setValueAndStore(TextView valueView, int section, int position, String value) {
    String newValue = value;
    String name = fieldDescriptors.getName(section, position);
    if (name.equals("pupillaryDistance")) {
      // The stored value combines the field's current text with the chosen option through
      // TestResultsAdapter.formatValueWithUnit.
      newValue = TestResultsAdapter.formatValueWithUnit(valueView.getText().toString(), value);
    }
    super.setValueAndStore(valueView, section, position, newValue);
  }
}
