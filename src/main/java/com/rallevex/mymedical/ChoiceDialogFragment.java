package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

/**
 * a persistent dialog for listing a set of items
 */
public final class ChoiceDialogFragment extends BaseDialogFragment 
    implements DialogInterface.OnClickListener {

  /** callback logic to be called upon editing the value */
  private ChoiceListener listener;
  
  /**
   * @param title the dialog title
   * @param itemList the items in the list
   *
   * @return the dialog fragment
   */
  public static ChoiceDialogFragment newInstance (final String title, 
      final String[] itemList) {
    return createInstance(title, itemList, false, null);
  }
  
  /**
   * @param title the dialog title
   * @param itemList the items in the list
   * @param displayClear whether to display a 'Clear' button
   * @param options additional arguments for the dialog
   * 
   * @return the dialog fragment
   */
  public static ChoiceDialogFragment newInstanceWithOptions (final String title, 
      final String[] itemList, boolean displayClear, Bundle options) {
    return createInstance(title, itemList, displayClear, options);
  }
  
  /**
   * @param title the dialog title
   * @param itemList the items in the list
   * @param displayClear whether to display a 'Clear' button
   * @param options additional arguments for the dialog
   * 
   * @return the dialog fragment
   */
  private static ChoiceDialogFragment createInstance (final String title, 
      final String[] itemList, boolean displayClear, Bundle options) {

    // the options bundle is reused as the arguments, so extra keys such as IS_LIST_INDEXED and
    // FROZEN_ROW_COUNT travel with it, while the four keys below overwrite any entries of the same
    // name
    Bundle args = options != null ? options : new Bundle();
    args.putString("title", title); 
    // the message stays null because an AlertDialog that shows a message does not show its item
    // list
    args.putString("message", null);
    args.putStringArray("items", itemList);
    args.putBoolean("hasClearOption", displayClear);
    
    ChoiceDialogFragment fragment = new ChoiceDialogFragment();
    fragment.setArguments(args);
    return fragment;

  }

  /**
   * @return the dialog object
   */
  @TargetApi(11)
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    
    // read once: the Clear button keeps this listener, so a listener set after the dialog is built
    // does not reach Clear, while item clicks read the field at click time
    ChoiceListener callback = listener;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getArguments().getString("title"));
    builder.setMessage(getArguments().getString("message"));
    String[] list = getArguments().getStringArray("items");
    // indexed lists use the alphabet adapter for fast-scroll sections, with the frozen rows kept
    // at the top
    if (getArguments().getBoolean("IS_LIST_INDEXED", false)) {
      AlphabetIndexAdapter adapter = 
        new AlphabetIndexAdapter(getActivity(), list);
      adapter.setFrozenRowCount(getArguments().getInt("FROZEN_ROW_COUNT", 0));
      builder.setAdapter(adapter, this);
    } else {
      builder.setItems(list, this);
    }
        
    // add buttons for 'Clear' and 'Cancel' if needed
    if (getArguments().getBoolean("hasClearOption")) {
      builder.setNeutralButton(R.string.clear, 
          new ClearButtonListener(this, callback));
      // Cancel only appears together with Clear; its null listener just dismisses the dialog
      builder.setNegativeButton(R.string.cancel, null);
    }
    
    AlertDialog dialog = applyDialogStyle(builder.create());
    if (getArguments().getBoolean("IS_LIST_INDEXED", false)) {
      // setFastScrollAlwaysVisible requires API 11; older versions only enable fast scrolling
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        dialog.getListView().setFastScrollAlwaysVisible(true);
      } else {
        dialog.getListView().setFastScrollEnabled(true);
      }
    }
    return dialog;
    
  }

  /**
   * set the callback for the selection
   *
   * @param willListener the listener to notify
   */
  public final void setListener (final ChoiceListener willListener) {
    listener = willListener;
  }

  /* (non-Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public final void onClick(DialogInterface dialog, final int which) {
    if (this.listener != null) {
      // which indexes the original items array; the indexed adapter is built from that same array,
      // so positions match
      String pickedValue = getArguments().getStringArray("items")[which];
      this.listener.onItemSelected(pickedValue, which);
    }
  }
  
}
