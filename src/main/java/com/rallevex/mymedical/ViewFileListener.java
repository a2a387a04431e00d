/*
 * On confirmation, opens a chooser of apps that can view the file at the activity's share Uri;
 * denying does nothing.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.net.Uri;

final class ViewFileListener implements ConfirmListener {
	
	final FileRepViewActivity activity;
	
	ViewFileListener(FileRepViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDeny() { }
	
	@Override
	public final void onConfirm() {
		Uri shareUri = activity.createShareUri();
		activity.startActivity(Intent.createChooser(
				new Intent(Intent.ACTION_VIEW, shareUri), 
				ResourceUtils.getString(R.string.view_file)));
	}
}
