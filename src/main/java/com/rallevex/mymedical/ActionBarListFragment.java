/*
 * Installs a view supplied by a subclass as the custom action bar view when the shared
 * MyMedicalApplication.isTwoPane flag is set, and asks for an options menu instead when it is not.
 * Subclasses provide the view through getActionBarView, and the work runs once the host activity
 * has been created.
 */
package com.rallevex.mymedical;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;

public abstract class ActionBarListFragment extends SherlockListFragment {
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // An options menu is requested only in single-pane mode, because in two-pane mode the custom
    // action bar view takes its place.
    setHasOptionsMenu(!MyMedicalApplication.isTwoPane);
    if (MyMedicalApplication.isTwoPane) {
      View actionBarView = getActionBarView();
      if (actionBarView != null) {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        // Read after setCustomView, these params get a left inset of the tablet button dimension;
        // the cast requires the view's layout params to be MarginLayoutParams.
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) actionBarView.getLayoutParams();
        int dimen = ResourceUtils.getDimensionPixelOffset(R.dimen.tablet_summary_tool_button_inset);
        params.setMargins(dimen, 0, 0, 0);
      }
    }
  }
  /**
   * Returns the view to place in the action bar in two-pane mode, or null to leave the action bar
   * unchanged.
   */
  public abstract View getActionBarView();
}
