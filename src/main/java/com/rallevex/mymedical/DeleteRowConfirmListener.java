package com.rallevex.mymedical;

/**
 * delete confirmation; the row index is fixed when the dialog is built and must still name the
 * same row when the user confirms
 */
final class DeleteRowConfirmListener implements ConfirmListener {

  /** the row to delete upon confirmation */
  private final int index;
  final ItemListAdapter owner;
  
  /**
   * @param adapterObj the adapter owning the row
   * @param i the row index
   */
  DeleteRowConfirmListener (ItemListAdapter adapterObj, final int i) {
    owner = adapterObj;
    this.index = i;
  }

  /**
   * declining leaves the row in place
   */
  @Override
  public void onDeny () {
  }
  
  @Override
  public void onConfirm () {
    owner.deleteRow(this.index);
  }

  
}
