package com.rallevex.mymedical;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shares a recommendation of the app on click and always reports the click as handled.
 */
final class RecommendMenuItemListener implements MenuItem.OnMenuItemClickListener {
	
	final HelpActivity activity;
	
	RecommendMenuItemListener(HelpActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		activity.shareRecommendation();
		return true;
	}
}
