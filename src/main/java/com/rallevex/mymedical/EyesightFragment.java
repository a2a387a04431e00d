package com.rallevex.mymedical;

import android.view.View;

public final class EyesightFragment extends ContextMenuFragment {
  @Override
  public CursorItemAdapter createAdapter() {
    // Eyesight records use EyesightRecordAdapter for their regrouped layout.
    return new EyesightRecordAdapter(this, getRecordSource(), getRecordId());
  }

  @Override
  protected View createEmptyView() {
    return null;
  }
}
