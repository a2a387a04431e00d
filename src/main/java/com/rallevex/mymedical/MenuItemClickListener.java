/*
 * Forwards a popup menu item selection to the summary fragment by item id. The fragment's return
 * value tells the menu whether the click was handled.
 */
package com.rallevex.mymedical;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final RecordSummaryFragment fragment;

    MenuItemClickListener ( RecordSummaryFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick ( MenuItem item ) {
        return fragment.startMenuAction( item.getItemId( ) );
    }
}
