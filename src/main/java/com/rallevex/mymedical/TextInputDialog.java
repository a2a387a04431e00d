/*
 * Dialog fragment that asks for one piece of text. newInstance puts the title, optional starting
 * text and input type into the arguments. onCreateDialog builds an EditText and AlertDialog from
 * them and attaches OkClickListener and ShowSelectAllListener, which read the listener and
 * selectsAll fields directly. selectsAll survives recreation through the saved state. listener is
 * not saved, so after recreation it stays null until setListener is called again.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;

public final class TextInputDialog extends BaseDialogFragment {

  private EditText input;
  TextInputListener listener;
  boolean selectsAll;

  public static TextInputDialog newInstance(String title, String existingText, int inputType){
    TextInputDialog frag = new TextInputDialog();
    Bundle args = new Bundle();
    args.putString("title", title);
    if(existingText != null){
      args.putString("text", existingText);
    }
    args.putInt("inputType", inputType);

    frag.setArguments(args);
    return frag;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(savedInstanceState!=null) {
      selectsAll = savedInstanceState.getBoolean("selectsAll");
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("selectsAll", selectsAll);
  }

  /**
   * input is created in onCreateDialog, so this must not be called before the dialog exists.
   */
  public final void submit() {
    if(listener != null) {
      listener.onTextEntered(input.getText().toString());
    }
  }

  /**
   * Select all text on show.
   */
  public final void selectAllOnShow() {
    selectsAll = true;
  }

  public final void setListener(TextInputListener listener) {
    this.listener = listener;
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    // Relies on input already having been built by onCreateDialog.
    super.onActivityCreated(savedInstanceState);

    // Always open the keyboard when this fragment is first shown
    input.requestFocus();
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    // Set up the input
    boolean nullText = getArguments().getString("text")==null;
    input = new EditText(getActivity());
    input.setText(nullText? "":getArguments().getString("text"));

    // Paragraph-sized input will appear anchored from the top
    input.setGravity(Gravity.TOP);
    input.setInputType(getArguments().getInt("inputType"));
    // Multi-line input types get a fixed height from the multiline_input_line_count resource,
    // while other types keep the EditText default.
    if((input.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
      input.setLines(ResourceUtils.getResources().getInteger(R.integer.multiline_input_line_count));
    }

    // Set up the buttons
    AlertDialog dialog =
    new AlertDialog.Builder(getActivity())
    .setTitle(getArguments().getString("title"))
    .setView(input)
    .setPositiveButton(R.string.ok, new OkClickListener(this, input))
    .setNegativeButton(R.string.cancel, null)
    .create();

    // Select all text, if requested, once the dialog is shown
    dialog.setOnShowListener(new ShowSelectAllListener(this, input));

    return applyDialogStyle(dialog);
  }
}
