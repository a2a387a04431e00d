/*
 * Passes clicks on its view to the test editor's showPresets.
 */
package com.rallevex.mymedical;

import android.view.View;

final class PresetsClickListener implements View.OnClickListener {
  final TestEditorFragment fragment;
  PresetsClickListener(TestEditorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v) {
    fragment.showPresets();
  }
}
