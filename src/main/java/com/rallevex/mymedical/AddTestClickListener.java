/*
 * Opens the fragment's test editor with no identity when the add-test button is clicked; editing
 * passes an existing identity instead.
 */
package com.rallevex.mymedical;

import android.view.View;

/**
 * Manages clicks on the add test button.
 *
 */
final class AddTestClickListener implements View.OnClickListener {

    final TestsSummaryFragment fragment;

    AddTestClickListener(TestsSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.openTestEditor(null);
    }

}
