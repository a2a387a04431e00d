/*
 * Any click opens the fragment's rename dialog. The dialog is given the button stored at
 * construction rather than the clicked view.
 */
package com.rallevex.mymedical;

import android.view.View;
import android.widget.Button;

final class RenameClickListener implements View.OnClickListener {
    final RecordSummaryFragment fragment;
    private final Button button;

    RenameClickListener ( RecordSummaryFragment fragment , Button button ) {
        super( );
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.showRenameDialog( button );
    }
}
