package com.rallevex.mymedical;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Shows a record summary in its own activity, never reports itself locked, and forwards archive
 * URI callbacks to the record summary fragment it contains.
 */
public class RecordSummaryActivity extends PasswordLockActivity implements UriCallback {
	
	@Override
	public final boolean isLockedNow() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_summary_activity);
	}
	
	@Override
	public final void onUriChanged(Uri uri, int errorId) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Assumes the layout declares the record_summary_fragment, which handles the URI or error
		// itself.
		final RecordSummaryFragment fragment =
			(RecordSummaryFragment) fragmentManager.findFragmentById(R.id.record_summary_fragment);
		fragment.onUriChanged(uri, errorId);
	}
}
