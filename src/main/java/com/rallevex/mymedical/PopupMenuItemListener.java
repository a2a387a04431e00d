/*
 * Starts the fragment's spreadsheet import when the overflow item is chosen, unless the fragment's
 * adapter reports the wrench as showing.
 */
package com.rallevex.mymedical;

import android.view.MenuItem;

/**
 * Manages clicks on the actual menu item.
 *
 */
final class PopupMenuItemListener
        implements MenuItem.OnMenuItemClickListener {

    final OverflowClickListener owner;

    PopupMenuItemListener(OverflowClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (!owner.fragment.adapter.isShowWrench()) {
            owner.fragment.importSpreadsheet();
        }
        // Reports the click as handled whether or not an import started.
        return true;
    }

}
