/*
 * Click listener that passes every click on its view to the owning preference's perform method.
 */
package com.rallevex.mymedical;

import android.view.View;

final class ClickForwarder implements View.OnClickListener {
    final ActionDialogPreference owner;

    ClickForwarder(ActionDialogPreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.perform();
    }
}
