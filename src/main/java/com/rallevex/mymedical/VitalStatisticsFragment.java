package com.rallevex.mymedical;

public final class VitalStatisticsFragment extends AttachFileRepFragment {
  @Override
  public ItemListAdapter createAdapter() {
    // FamilyHistoryListAdapter adds the age at death to the date of death.
    return new FamilyHistoryListAdapter(this, getItemType(), getRecordId());
  }
}
