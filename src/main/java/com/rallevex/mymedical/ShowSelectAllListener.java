/*
 * Runs when the dialog appears and selects all EditText contents only if the owning dialog's
 * selectsAll flag is set, so existing text can be typed over.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;
import android.widget.EditText;

final class ShowSelectAllListener implements DialogInterface.OnShowListener {
    private final EditText input;
    final TextInputDialog owner;

    ShowSelectAllListener(TextInputDialog owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        if(owner.selectsAll) {
            input.selectAll();
        }
    }
}
