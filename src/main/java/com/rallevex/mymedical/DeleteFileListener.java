/*
 * Confirm handler for deleting a file rep shown in FileRepViewActivity; denying does nothing.
 */
package com.rallevex.mymedical;

final class DeleteFileListener implements ConfirmListener {

	final FileRepViewActivity activity;
	
	DeleteFileListener(FileRepViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDeny() { }
	
	@Override
	public final void onConfirm() {
		// With a media pair, only that pair's link to this file rep is removed; otherwise the file
		// rep is deleted, and its attachment file only if that succeeds.
		if(activity.mediaPair != null) {
			LocalStoreDatabase.getInstance().deleteFileRepJoin(
					activity.filerepId, activity.mediaPair.first, activity.mediaPair.second);
		}
		else if(LocalStoreDatabase.getInstance().deleteFileRep(activity.filerepId)) {
			String attachmentName = activity.fileRepValues.getAsString("filename");
			FileUtils.getAttachmentFile(activity, attachmentName).delete();
		}
		activity.setResult(2);
		activity.finish();
	}
}
