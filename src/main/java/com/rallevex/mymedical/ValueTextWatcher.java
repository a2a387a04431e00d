/*
 * Copies the text of its field into the fragment's identity through setGroup on every change, as
 * it changes; the before and after callbacks do nothing.
 */
package com.rallevex.mymedical;

import android.text.Editable;
import android.text.TextWatcher;

final class ValueTextWatcher implements TextWatcher {
  final TestEditorFragment fragment;
  ValueTextWatcher(TestEditorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onTextChanged(CharSequence sequence, int start,
      int before, int count) {
    fragment.identity.setGroup(sequence.toString());
  }

  @Override
  public final void beforeTextChanged(CharSequence sequence, int start,
      int count, int after) { /* do nothing */ }

  @Override
  public final void afterTextChanged(Editable editable) { /* do nothing */ }
}
