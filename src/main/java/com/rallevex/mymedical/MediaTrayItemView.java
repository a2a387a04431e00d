/*
 * A list row view with an extra horizontal strip of thumbnail buttons beneath its last row.
 * initRows builds the strip, and setTrayVisible shows or collapses it. setTrayViews fills the
 * strip and routes each button's click through TrayButtonClickListener to the registered
 * OnTrayItemClickListener. The tray methods need initRows to have run first, since trayLayout is
 * created there.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MediaTrayItemView extends ItemView {

    LinearLayout trayLayout;
    OnTrayItemClickListener onTrayItemClickListener;

    public MediaTrayItemView(Context context, int index) {
        super(context, index);
    }

    public OnTrayItemClickListener getOnTrayItemClickListener() {
        return onTrayItemClickListener;
    }

    public void setOnTrayItemClickListener(OnTrayItemClickListener onTrayItemClickListener) {
        this.onTrayItemClickListener = onTrayItemClickListener;
    }

    @Override
    protected void initRows() {
        super.initRows();
        // The tray is anchored below the view of the last row, spans the full width and is one
        // tray height tall.
        int index = getRowCount() - 1;
        int mainRowId = values[index].getId();
        int trayHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_tray_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, trayHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, mainRowId);

        trayLayout = new LinearLayout(getContext());
        trayLayout.setOrientation(LinearLayout.HORIZONTAL);
        trayLayout.setLayoutParams(params);
        addView(trayLayout);
    }

    public int getTrayCount() {
        return trayLayout.getChildCount();
    }

    public void setTrayViews(ImageButton[] thumbViews) {
        int trayHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_tray_height);
        // Each thumbnail is square: as wide as the tray is tall, and filling that height.
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(trayHeight, LinearLayout.LayoutParams.MATCH_PARENT);
        trayLayout.removeAllViews();
        for (ImageButton child : thumbViews) {
            // Each child gets a fresh LayoutParams copied from the template, so no two buttons
            // share one instance.
            child.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) childParams));
            child.setScaleType(ImageView.ScaleType.CENTER_CROP);
            trayLayout.addView(child);
            child.setOnClickListener(new TrayButtonClickListener(this));
        }
    }

    public void setTrayVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so an empty tray takes no space.
        trayLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
