/*
 * Positive-button handler for TextInputDialog. On click it passes the EditText's current text to
 * the dialog's listener if one is set; without a listener the text is dropped.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;
import android.widget.EditText;

final class OkClickListener implements DialogInterface.OnClickListener {
    private final EditText input;
    final TextInputDialog owner;

    OkClickListener(TextInputDialog owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(owner.listener != null) {
            owner.listener.onTextEntered(input.getText()
                    .toString());
        }
    }
}
