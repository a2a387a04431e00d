package com.rallevex.mymedical;

import android.view.View;

/**
 * Forwards every click to owner.perform(), whatever view was clicked.
 */
final class ClickForwarder implements View.OnClickListener {
    final ActionHandler owner;

    ClickForwarder(ActionHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.perform();
    }
}
