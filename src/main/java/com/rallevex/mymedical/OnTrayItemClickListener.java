/*
 * Callback for a tap on one thumbnail button in a row's tray.
 */
package com.rallevex.mymedical;

import android.widget.ImageButton;

public interface OnTrayItemClickListener {

    void onTrayItemClick(MediaTrayItemView sender, ImageButton trayButton);
}
