/*
 * Opens a one-item popup menu anchored to the clicked view. PopupMenuItemListener handles the item
 * and calls back through this listener's fragment.
 */
package com.rallevex.mymedical;

import android.view.View;
import android.widget.PopupMenu;

/**
 * Shows a popup menu anchored to the clicked view.
 * 
 */
final class OverflowClickListener implements View.OnClickListener {

    final TestsSummaryFragment fragment;
    
    OverflowClickListener(TestsSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        PopupMenu importMenu = new PopupMenu(fragment.getActivity(), v);
        // Passes this listener so the item handler can reach the fragment.
        importMenu.getMenu().add("boo!").setOnMenuItemClickListener(
                new PopupMenuItemListener(this));
        importMenu.show();
    }
    
}
