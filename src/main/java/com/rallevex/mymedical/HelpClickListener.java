/*
 * Passes every click on the view it is set on to the fragment's openHelp.
 */
package com.rallevex.mymedical;

import android.view.View;

final class HelpClickListener implements View.OnClickListener {
    final RecordsListFragment fragment;

    HelpClickListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.openHelp( );
    }
}
