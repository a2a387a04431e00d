package com.rallevex.mymedical;

import com.actionbarsherlock.view.MenuItem;

/**
 * Sends an e-mail to support on click and always reports the click as handled.
 */
final class ContactSupportMenuItemListener implements MenuItem.OnMenuItemClickListener {

	final HelpActivity activity;

	ContactSupportMenuItemListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		activity.sendSupportEmail();
		return true;
	}
}
