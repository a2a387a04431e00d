/*
 * Shows one record's documents and photos behind the password lock by hosting FileRepsFragment.
 * The lock holds only when the parent lock holds and privacy is on for that source.
 */
package com.rallevex.mymedical;

import android.os.Bundle;

/**
 * The phone screen of a record's documents and photos.
 */
public class FileRepsActivity extends PasswordLockActivity {
	@Override
	public final boolean isLockedNow() {
		return super.isLockedNow() && ItemsActivity.isPrivacyEnabled(this, RecordSource.DOCUMENTS_PHOTOS);
	}

	@Override
	public final void openAuthentication() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_activity);
		// The fragment is added only on first creation, so a recreated activity does not stack a
		// second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.items_layout, FileRepsFragment.newInstance(getIntent().getExtras()), "ItemsFragment")
				.commit();
		}
	}
}
