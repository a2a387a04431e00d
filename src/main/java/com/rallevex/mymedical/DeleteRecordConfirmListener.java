/*
 * Runs the fragment's record deletion when the user confirms the delete dialog; declining does
 * nothing.
 */
package com.rallevex.mymedical;

final class DeleteRecordConfirmListener implements ConfirmListener {
    final RecordSummaryFragment fragment;

    /**
     * Created by {@link RecordSummaryFragment} to handle delete confirmation action.
     */
    DeleteRecordConfirmListener ( RecordSummaryFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onConfirm ( ) {
        // No record id is held here, so the fragment decides which record goes.
        fragment.deleteRecord( );
    }

    @Override
    public final void onDeny ( ) {
    }
}
