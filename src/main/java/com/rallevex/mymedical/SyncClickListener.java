package com.rallevex.mymedical;

import android.view.View;

final class SyncClickListener implements View.OnClickListener {
    final RecordsListFragment fragment;

    SyncClickListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.requestSettings( );
    }
}
