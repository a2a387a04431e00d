package com.rallevex.mymedical;

import android.net.Uri;

final class RestoreRecordChoiceListener implements ChoiceListener {

  private final Uri uri;
  private final long[] recordIds;
  final MainActivity activity;
  
  RestoreRecordChoiceListener (MainActivity mainActivity, Uri saveUri, long[] persistentRecordIds) {
    activity = mainActivity;
    uri = saveUri;
    recordIds = persistentRecordIds;
  }

  @Override
  public void onItemSelected(String value, int index) {
    // position 0 requests no specific records with mode 0; position n restores only recordIds[n-1]
    // with mode 2, so position 3 picks recordIds[2]
    if (index == 0) {
      MainActivity.startRestore(activity, uri, (long[])null, 0);
    } else {
      long[] ids = { recordIds[index-1] };
      MainActivity.startRestore(activity, uri, ids, 2);
    }
  }

  @Override
  public void onClearSelected() {
    // nothing to do here
  }

}
