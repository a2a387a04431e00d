/*
 * Animates the tablet layout between its two pane weightings over 300 ms by sliding the layout
 * weights of the list and summary containers. The constructor reads the list container's current
 * weight to pick the direction. applyTransformation then sets both weights on each frame.
 */
package com.rallevex.mymedical;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public final class TabletPaneAnimation extends Animation {

    private final View listView;
    private final View summaryView;
    private final float listStartWeight;
    private final float listWeightDelta;
    private final float summaryStartWeight;
    private final float summaryWeightDelta;

    public TabletPaneAnimation(LinearLayout view) {
        summaryView = view.findViewById(R.id.record_summary_fragment_container);
        listView = view.findViewById(R.id.records_list_fragment_container);
        // get the weight values from the resources
        Resources res = MyMedicalApplication.getAppContext().getResources();
        // determine animation direction based on the current layout weighting
        LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        float offWeight = res.getInteger(R.integer.tablet_master_list_view_weight_off);
        float onWeight = res.getInteger(R.integer.tablet_master_list_view_weight_on);
        // This is an exact float comparison. Only a list weight equal to the off value animates
        // toward on. Any other weight, including one left mid-animation, is treated as on and
        // animates toward off.
        if (childParams.weight == offWeight) {
            listStartWeight = offWeight;
            listWeightDelta = onWeight - offWeight;
            summaryStartWeight = res.getInteger(R.integer.tablet_master_summary_view_weight_off);
            summaryWeightDelta = res.getInteger(R.integer.tablet_master_summary_view_weight_on) - summaryStartWeight;
        } else {
            listStartWeight = onWeight;
            listWeightDelta = offWeight - onWeight;
            summaryStartWeight = res.getInteger(R.integer.tablet_master_summary_view_weight_on);
            summaryWeightDelta = res.getInteger(R.integer.tablet_master_summary_view_weight_off) - summaryStartWeight;
        }

        setDuration(300);
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) summaryView.getLayoutParams();
        // The weight changes linearly with interpolatedTime. For example, a start weight of 2 with
        // a delta of -2 gives 1 at time 0.5 and 0 at the end.
        params.weight = summaryStartWeight + summaryWeightDelta * interpolatedTime;
        summaryView.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        params.weight = listStartWeight + listWeightDelta * interpolatedTime;
        listView.setLayoutParams(params);
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
