/*
 * Adds a move entry to each item's context menu in the medication lists. When that entry is
 * picked, it asks the MedicationListAdapter to confirm and perform the move; other menu items fall
 * through to the superclass.
 */
package com.rallevex.mymedical;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * Fragment for the current and past medication lists with a menu item to move an entry
 *
 */
public final class MedicationListFragment extends AttachFileRepFragment {

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        // The label comes from applyChanges, so it reads as make past or make current depending on
        // the list shown.
        menu.add(65536, R.id.menu_item_move, 0,
                ((MedicationListAdapter) getAdapter()).applyChanges());
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public ItemListAdapter createAdapter() {
        return new MedicationListAdapter(this, getItemType(), getRecordId());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.menu_item_move) {
            // The menu info carries the list position, which the adapter needs to find the row
            // being moved.
            final ItemContextMenuInfo menuInfo = (ItemContextMenuInfo) item.getMenuInfo();
            final int position = menuInfo.position;

            ((MedicationListAdapter) getAdapter()).showMoveDialog(position);
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
}
