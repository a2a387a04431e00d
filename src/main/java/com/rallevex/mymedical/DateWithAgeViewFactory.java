package com.rallevex.mymedical;

public final class DateWithAgeViewFactory extends AttachFileRepFragment {

  /**
   * Supplies the adapter that shows age beside immunization dates.
   */
  @Override
  public final ListHost createAdapter() {
    return new DateWithAgeField(this, getItemType(), getRecordId());
  }
}
