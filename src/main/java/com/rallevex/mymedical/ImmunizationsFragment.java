/*
 * Supplies the immunization list with the adapter that appends the patient's age to immunization
 * dates.
 */
package com.rallevex.mymedical;

public final class ImmunizationsFragment extends AttachFileRepFragment {

  @Override
  public final ItemListAdapter createAdapter() {
    return new ImmunizationListAdapter(this, getItemType(), getRecordId());
  }
}
