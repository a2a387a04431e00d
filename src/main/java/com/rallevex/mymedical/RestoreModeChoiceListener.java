/*
 * Turns a restore-mode choice into a restore call on the main activity with record IDs and mode
 * chosen by position.
 */
package com.rallevex.mymedical;

import android.net.Uri;

final class RestoreModeChoiceListener implements ChoiceListener {

  private final Uri uri;
  private final long[] recordIds;
  final MainActivity activity;
  
  RestoreModeChoiceListener (MainActivity mainActivity, Uri saveUri, long[] persistentRecordIds) {
    activity = mainActivity;
    uri = saveUri;
    recordIds = persistentRecordIds;
  }

  @Override
  public void onItemSelected(String value, int index) {
    long[] ids = null;
    // Position 0 restores recordIds with mode 0, 1 passes no IDs with mode 0, 2 passes recordIds
    // with mode 4; any other position starts nothing.
    switch (index) {
      case 0:
        ids = recordIds;
        MainActivity.startRestore(activity, uri, ids, 0);
        break;
      case 1:    
        MainActivity.startRestore(activity, uri, (long[])null, 0);
        break;
      case 2:    
        ids = recordIds;
        MainActivity.startRestore(activity, uri, ids, 4);
        break;
    }
  }

  @Override
  public void onClearSelected() {
    // nothing to do here
  }

}
