/*
 * Relays a press of the choice dialog's Clear button to the choice listener as a cleared
 * selection.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

final class ClearButtonListener implements DialogInterface.OnClickListener {

  final ChoiceDialogFragment parent;
  private final ChoiceListener listener;
  
  ClearButtonListener (ChoiceDialogFragment parentListener, ChoiceListener host) {
    parent = parentListener;
    listener = host;
  }

  @Override
  public void onClick (DialogInterface dialog, int which) {
    // A null listener makes the press do nothing.
    if (listener != null) {
      listener.onClearSelected();
      }
    }
  
}
