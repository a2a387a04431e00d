package com.rallevex.mymedical;

import com.actionbarsherlock.view.MenuItem;

/**
 * Sends an e-mail to support on click and always reports the click as handled.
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
