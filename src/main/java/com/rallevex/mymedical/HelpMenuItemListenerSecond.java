package com.rallevex.mymedical;

import com.actionbarsherlock.view.MenuItem;

/**
 * Opens offline help on click and always reports the click as handled.
 */
final class HelpMenuItemListenerSecond implements MenuItem.OnMenuItemClickListener {

	final HelpActivity activity;

	HelpMenuItemListenerSecond(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		activity.sendSupportEmail();
		return true;
	}
}
