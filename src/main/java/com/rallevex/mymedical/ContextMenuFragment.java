/*
 * Adds context menu entries only when the current adapter supports them at the pressed position.
 * Contact entries need a ContactListAdapter that reports contact info there, and the other entries
 * need a MediaListAdapter with a tray at that position.
 */
package com.rallevex.mymedical;

import android.view.ContextMenu;

public class ContextMenuFragment extends ContactPickerFragment {

  @Override
  public final void addContactMenu(int position,
      ContextMenu contextMenu) {
    ItemListAdapter adapter = getAdapter();
    if (adapter instanceof ContactListAdapter &&
        ((ContactListAdapter) adapter).supportsContactInfo(position)) {
      super.addContactMenu(position, contextMenu);
    }
  }
  @Override
  public final void addMenuItems(int position, ContextMenu menu) {
    ItemListAdapter adapter = getAdapter();
    if (adapter instanceof MediaListAdapter &&
        ((MediaListAdapter) adapter).hasTray(position)) {
      super.addMenuItems(position, menu);
    }
  }

}
