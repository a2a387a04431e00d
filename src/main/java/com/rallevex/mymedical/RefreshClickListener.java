package com.rallevex.mymedical;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final RecordsListFragment fragment;

    RefreshClickListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.openHelp( );
    }
}
