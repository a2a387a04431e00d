/*
 * Opens the record summary fragment's popup menu on click. First it asks the hosting activity,
 * which must be a MainActivity or the cast fails, to hide the records list.
 */
package com.rallevex.mymedical;

import android.view.View;
import android.widget.PopupMenu;

final class PopupMenuClickListener implements View.OnClickListener {
    final RecordSummaryFragment fragment;
    private final PopupMenu popupMenu;

    PopupMenuClickListener ( RecordSummaryFragment fragment , PopupMenu popupMenu ) {
        super( );
        this.fragment = fragment;
        this.popupMenu = popupMenu;
    }

    @Override
    public final void onClick ( View v ) {
        ( ( MainActivity ) fragment.getActivity( ) ).hideRecordsList( );

        popupMenu.show( );
    }
}
