/*
 * Forwards a tray thumbnail click to the owning row's OnTrayItemClickListener along with the
 * clicked button. It does nothing when no listener is set.
 */
package com.rallevex.mymedical;

import android.view.View;
import android.widget.ImageButton;

final class TrayButtonClickListener implements View.OnClickListener {
    final MediaTrayItemView owner;

    TrayButtonClickListener(MediaTrayItemView trayItem) {
        owner = trayItem;
    }

    @Override
    public final void onClick(View view) {
        if (owner.getOnTrayItemClickListener() != null) {
            owner.trayLayout.indexOfChild(view);
            owner.getOnTrayItemClickListener().onTrayItemClick(owner, ((ImageButton) view));
        }
    }
}
