/*
 * Shows an eyesight record through EyesightRecordAdapter and supplies no empty-state view.
 */
package com.rallevex.mymedical;

import android.view.View;

public final class EyesightFragment extends ContextMenuFragment {
  @Override
  public ItemListAdapter createAdapter() {
    return new EyesightRecordAdapter(this, getItemType(), getRecordId());
  }

  @Override
  protected View createEmptyView() {
    return null;
  }
}
