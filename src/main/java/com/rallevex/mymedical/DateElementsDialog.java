/*
 * Lets the user pick which date elements a date shows from a single-choice list. It stores the
 * choice as the most recent setting and then tells an optional listener. List positions and
 * element codes map both ways: position 0 is code 2, 1 is 1, 2 is 4 and 3 is 8.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

public final class DateElementsDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
  private DateElementsListener listener;

  public static DateElementsDialog newInstance(Integer dateElements) {
    Bundle args = new Bundle();
    if (dateElements != null)
      args.putInt("dateElements", dateElements);

    DateElementsDialog result = new DateElementsDialog();
    result.setArguments(args);
    return result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int defaultElements = DateValue.getMostRecentDateElements(getActivity());
    // Without a dateElements argument the list opens on the last stored choice, which is 1 until
    // one is saved.
    int elements = getArguments().getInt("dateElements", defaultElements);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.date_format);
    // Code 2, and any code other than 1, 4 or 8, selects position 0.
    int choice = 0;
    switch (elements) {
      case 1:
        choice = 1;
        break;
      case 4:
        choice = 2;
        break;
      case 8:
        choice = 3;
        break;
    }
    builder.setSingleChoiceItems(R.array.date_formats, choice, this);
    return applyDialogStyle(builder.create());
  }

  public void setListener(DateElementsListener l) {
    listener = l;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    int newElements = 0;
    switch (which) {
      case 0:
        newElements = 2;
        break;
      case 1:
        newElements = 1;
        break;
      case 2:
        newElements = 4;
        break;
      case 3:
        newElements = 8;
        break;
    }
    // Saves under the key that DateValue.getMostRecentDateElements reads, so the next dialog opens
    // on this choice.
    PreferenceManager.getDefaultSharedPreferences(getActivity())
        .edit()
        .putInt("pref_key_most_recent_dat_elements", newElements).commit();
    if (listener != null) {
      listener.onElementsSelected(newElements);
    }
    // Picking an item closes the dialog at once, since there is no confirm button.
    dialog.dismiss();
  }
}
