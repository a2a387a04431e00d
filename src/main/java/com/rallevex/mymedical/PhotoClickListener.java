/*
 * Any click opens the fragment's photo options. The fragment gets the image button stored at
 * construction, not the clicked view v, so both can be different views.
 */
package com.rallevex.mymedical;

import android.view.View;
import android.widget.ImageButton;

final class PhotoClickListener implements View.OnClickListener {
    final RecordSummaryFragment fragment;
    private final ImageButton imageButton;

    PhotoClickListener ( RecordSummaryFragment fragment , ImageButton imageButton ) {
        super( );
        this.fragment = fragment;
        this.imageButton = imageButton;
    }

    @Override
    public final void onClick ( View v ) {
        fragment.showPhotoOptions( imageButton );
    }
}
