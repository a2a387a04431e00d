/*
 * Any click makes the records list fragment request settings. The clicked view is ignored.
 */
package com.rallevex.mymedical;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
    final RecordsListFragment fragment;

    SettingsClickListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.requestSettings( );
    }
}
