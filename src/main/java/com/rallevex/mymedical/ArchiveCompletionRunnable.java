/*
 * Finishes an archive export: dismisses the progress dialog found by its tag, then shows the
 * size-exceeded dialog if the result code says so, or else hands the archive Uri and result code
 * to the export fragment's host.
 */
package com.rallevex.mymedical;

import android.net.Uri;
import android.support.v4.app.Fragment;

final class ArchiveCompletionRunnable implements Runnable {
	final ArchiveExportRunnable owner;
	private final int resultCode;
	private final Uri archiveUri;

	ArchiveCompletionRunnable(ArchiveExportRunnable owner, int resultCode, Uri archiveUri) {
		super();
		this.owner = owner;
		this.resultCode = resultCode;
		this.archiveUri = archiveUri;
	}

	@Override
	public final void run() {
		final String exportStatusTag = "ArchivingProgressDialogFragment";
		Fragment f = owner.exportFragment.getFragmentManager().findFragmentByTag(exportStatusTag);
		if (f != null) { ((ProgressDialogFragment) f).dismiss(); }
		if (resultCode == R.string.archive_too_large_to_attach) {
			ArchiveAttachmentFragment.showFileSizeExceededDialog(owner.exportFragment);
		} else if (owner.exportFragment.host != null) {
			owner.exportFragment.host.onUriChanged(archiveUri, resultCode);
		}
	}
}
