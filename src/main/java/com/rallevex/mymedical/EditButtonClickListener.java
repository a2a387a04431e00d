/*
 * Switches the tests summary fragment into or out of edit mode when the edit button is clicked.
 */
package com.rallevex.mymedical;

import android.view.View;

/**
 * Manages clicks on the edit button.
 * 
 */
final class EditButtonClickListener implements View.OnClickListener {
    
    final TestsSummaryFragment fragment;
    
    EditButtonClickListener(TestsSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((MainActivity) fragment.getActivity()).hideRecordsList();
        fragment.toggleEditMode();
        // Runs after the toggle so the label matches the mode just entered.
        fragment.editButton.setText(fragment.editLabelResource());
    }
    
}
