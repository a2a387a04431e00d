package com.rallevex.mymedical;

final class CreateRecordConfirmListener implements ConfirmListener {
    final RecordsListFragment fragment;

    /**
     * Events that occur after selections from {@link RecordsListFragment#confirmCreateRecord( )}.
     * 
     * @param fragment
     *            the fragment that created this callback
     */
    CreateRecordConfirmListener ( RecordsListFragment fragment ) {
        super( );
        this.fragment = fragment;
    }

    @Override
    public final void onConfirm ( ) {
        fragment.createRecordAndOpen( );
    }

    @Override
    public final void onDeny ( ) {
    }
}
