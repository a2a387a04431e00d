package com.rallevex.mymedical;

import android.view.ContextMenu;

public class ContextMenuFragment extends ContactPickerFragment {

  /**
   * The contact menu appears only where the adapter supports contact info for that position.
   */
  @Override
  public final void addContactMenu(int position,
      ContextMenu contextMenu) {
    ListHost adapter = getAdapter();
    if (adapter instanceof ContactListAdapter &&
        ((ContactListAdapter) adapter).supportsContactInfo(position)) {
      super.addContactMenu(position, contextMenu);
    }
  }
  /**
   * Tray items appear only for media adapters whose row has a tray.
   */
  @Override
  public final void addMenuItems(int position, ContextMenu menu) {
    ListHost adapter = getAdapter();
    if (adapter instanceof MediaListAdapter &&
        ((MediaListAdapter) adapter).hasTray(position)) {
      super.addMenuItems(position, menu);
    }
  }

}
