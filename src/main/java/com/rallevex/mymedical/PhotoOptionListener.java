/*
 * Routes a choice from the photo options to the fragment. The chosen tag is compared with the
 * remove and take labels given at construction, and the selected index is ignored.
 */
package com.rallevex.mymedical;

final class PhotoOptionListener implements ChoiceListener {
    final RecordSummaryFragment fragment;

    private final String removePhoto;
    private final String takePhoto;

    PhotoOptionListener ( RecordSummaryFragment fragment , String removePhoto , String takePhoto ) {
        super( );
        this.fragment = fragment;
        this.removePhoto = removePhoto;
        this.takePhoto = takePhoto;
    }

    @Override
    public final void onItemSelected ( String tag , int selected ) {
        if ( tag.equals( removePhoto ) ) {
            fragment.removePhoto( );
        } else if ( tag.equals( takePhoto ) ) {
            fragment.takePhoto( );
        } else {
            // A tag that matches neither label picks a photo. A null tag throws
            // NullPointerException at the first equals call.
            fragment.pickPhoto( );
        }
    }

    @Override
    public final void onClearSelected ( ) {
        // do nothing
    }
}
