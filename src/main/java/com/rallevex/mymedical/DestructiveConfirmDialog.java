/*
 * Builds an alert for a destructive action whose confirm button works only after the user ticks a
 * checkbox. newInstance packs the title, message, checkbox text and button labels into the
 * arguments. onCreateDialog inflates the prompt view and creates both buttons without handlers,
 * and onShow then gives them ConfirmClickListener and CancelClickListener. The handlers go on in
 * onShow because an AlertDialog's buttons are only reachable once it is shown. Setting a view
 * click listener there also replaces the builder's auto-dismiss, so an unticked confirm leaves the
 * dialog open.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** Dialog that presents a reminder of a destructive action
  * and requires a checkbox confirmation before proceeding.
  */
public final class DestructiveConfirmDialog extends ConfirmDialogFragment implements DialogInterface.OnShowListener {
  /**
   * A null title, message or checkbox text leaves that part of the dialog at its default.
   */
  public static DestructiveConfirmDialog newInstance(String summary, String details,
      String checkBoxText, String positiveButtonText, String negativeButtonText) {
    Bundle args = new Bundle();
    args.putString("titleString", summary);
    args.putString("messageString", details);
    args.putString("confirmation", checkBoxText);
    args.putString("accept", positiveButtonText);
    args.putString("deny", negativeButtonText);

    DestructiveConfirmDialog f = new DestructiveConfirmDialog();
    f.setArguments(args);
    return f;
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setInverseBackgroundForced(true);
    String titleString = getArguments().getString("titleString");
    if (titleString != null)
      builder.setTitle(titleString);
    builder.setIcon(R.drawable.ic_alert);

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View inflated = inflater.inflate(R.layout.destructive_prompt_view, null);
    CheckBox checkBox = (CheckBox) inflated.findViewById(R.id.destructive_checkbox);
    TextView messageView = (TextView) inflated.findViewById(R.id.destructive_message);

    // Starts unticked, so confirm is refused until the user acts.
    checkBox.setChecked(false);
    String confirmString = getArguments().getString("confirmation");
    if (confirmString != null)
      checkBox.setText(confirmString);

    String messageString = getArguments().getString("messageString");
    if (messageString != null)
      messageView.setText(messageString);

    builder.setView(inflated);
    // Null handlers here only create the buttons, and onShow replaces their click handling.
    builder.setPositiveButton(getArguments().getString("accept"), null);
    builder.setNegativeButton(getArguments().getString("deny"), null);

    AlertDialog result = builder.create();
    result.setOnShowListener(this);
    return result;
  }

  /** Invoked when the dialog is shown; attaches the button handlers so the checkbox is checked first. */
  @Override
  public void onShow(DialogInterface dialog) {
    // The shown dialog is fetched again so its checkbox and buttons can be found in the live
    // window.
    AlertDialog mDialog = (AlertDialog) getDialog();

    // Both handlers capture the listener as it is at show time, so a listener assigned later does
    // not reach them.
    final ConfirmListener callback = listener;
    CheckBox checkBox = (CheckBox) mDialog.findViewById(R.id.destructive_checkbox);
    Button confirmButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    confirmButton.setOnClickListener(new ConfirmClickListener(this, checkBox, callback, mDialog));
    Button cancelButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    cancelButton.setOnClickListener(new CancelClickListener(this, callback, mDialog));
  }
}
