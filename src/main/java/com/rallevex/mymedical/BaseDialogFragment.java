/*
 * Base class for the app's dialog fragments, with a helper that forces an inverse dialog
 * background below Honeycomb.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.os.Build;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class BaseDialogFragment extends SherlockDialogFragment {
  /**
   * Returns the same dialog it was given, so callers can wrap builder.create() in a single return.
   */
  public static AlertDialog applyDialogStyle(AlertDialog dialog) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      dialog.setInverseBackgroundForced(true);
    }
    return dialog;
  }
}
