package com.rallevex.mymedical;

public final class VitalStatisticsFragment extends AttachFileRepFragment {
  @Override
  public ListHost createAdapter() {
    // DeathDateFormatter adds the age at death to the date of death.
    return new DeathDateFormatter(this, getItemType(), getRecordId());
  }
}
