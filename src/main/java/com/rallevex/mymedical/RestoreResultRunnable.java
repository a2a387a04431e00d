/*
 * Runs on the UI thread after a restore. It dismisses the progress dialog, then passes the result
 * ids (null on failure) and the message id (0 when none) to MainActivity.showRestoreResult.
 */
package com.rallevex.mymedical;

final class RestoreResultRunnable implements Runnable {
    final RestoreArchiveTask taskContext;
    private final long[] result;
    private final int resourceId;
    private final ProgressDialogFragment dialog;

    RestoreResultRunnable(RestoreArchiveTask task, ProgressDialogFragment dialog,
                          long[] result, int resourceId) {
        this.taskContext = task;
        this.dialog = dialog;
        this.result = result;
        this.resourceId = resourceId;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        MainActivity.showRestoreResult(taskContext.activity, result, resourceId);
    }
}
