/*
 * Builds a simple alert with a title, a message and an OK button from the fragment's arguments.
 * One factory stores literal strings and the other stores resource ids, each under its own keys.
 * onCreateDialog uses the strings when they are present and falls back to the ids.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public final class MessageDialogFragment extends BaseDialogFragment {

  public static MessageDialogFragment newInstance(String title,
      String message) {
    Bundle args = new Bundle();
    args.putString("titleString", title);
    args.putString("messageString", message);

    MessageDialogFragment fragment = new MessageDialogFragment();

    fragment.setArguments(args);

    return fragment;
  }

  public static MessageDialogFragment newInstance(int titleID,
      int messageID) {
    Bundle args = new Bundle();

    args.putInt("title", titleID);
    args.putInt("message", messageID);

    MessageDialogFragment fragment = new MessageDialogFragment();

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Title and message are each checked on their own: a string argument takes the place of its
    // resource id counterpart.
    String titleStr = getArguments().getString("titleString");
    String messageStr = getArguments().getString("messageString");
    int titleID, messageID;

    if (titleStr != null) {
      builder.setTitle(titleStr);
    } else {
      titleID = getArguments().getInt("title");
      // getInt reads 0 when the key is absent, and 0 is skipped. So a null title passed to the
      // string factory leaves the dialog with no title.
      if (titleID > 0) {
        builder.setTitle(titleID);
      }
    }
    if (messageStr != null) {
      builder.setMessage(messageStr);
    } else {
      messageID = getArguments().getInt("message");
      if (messageID > 0) {
        builder.setMessage(messageID);
      }
    }

    // With a null listener the button only dismisses the dialog.
    builder.setNeutralButton(R.string.ok, null);

    return applyDialogStyle(builder.create());
  }

}
