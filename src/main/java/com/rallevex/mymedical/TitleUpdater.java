package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.Button;

final class TitleUpdater implements TextInputListener {
    final RecordSummaryFragment fragment;
    private final Button button;

    /**
     * Listens for events which should update the actionbar title and the record list item title.
     * 
     * @param button
     *            the button representing the title
     */
    TitleUpdater ( RecordSummaryFragment fragment , Button button ) {
        super( );
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void onTextEntered ( String s ) {
        if ( s.length( ) == 0 ) {
            s = ResourceUtils.getString( R.string.new_record );
        }
        button.setText( s );

        ContentValues updates = new ContentValues( );
        updates.put( "patientTitle" , s );
        LocalStoreDatabase.getInstance( ).updateRecord( fragment.recordId ,
                RecordSource.GENERAL_INFORMATION , updates );

        // dual panel
        if ( MyMedicalApplication.isTwoPane ) {
            fragment.getSherlockActivity( ).getSupportActionBar( ).setTitle( s );
        }

        /*
         * Notify the records list that it should refresh the list.
         */

        Intent stopIntent = new Intent( "com.rallevex.mymedical.action.updaterecords" );
        stopIntent.putExtra( "com.rallevex.mymedical.extra.classname" , getClass( ).getName( ) );
        android.support.v4.content.LocalBroadcastManager.getInstance( fragment.getActivity( ) ).sendBroadcast( stopIntent );
    }
}
