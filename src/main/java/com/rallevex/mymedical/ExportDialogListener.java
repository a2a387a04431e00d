/*
 * Refreshes the export activity's text whenever its dialog reports a click, whatever the button.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

final class ExportDialogListener implements DialogInterface.OnClickListener {
  final ExportActivity activity;

  ExportDialogListener(ExportActivity exportActivity) {
    activity = exportActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.refreshExportText();
  }
}
