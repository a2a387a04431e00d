/*
 * Imports records from an archive Uri, then hands the outcome to RestoreResultRunnable on the UI
 * thread, which dismisses the progress dialog. Before importFromUri runs, the given record ids are
 * passed to the ArchiveImporter both as the array and as a boxed list. Each caught failure type
 * maps to its own message id.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import java.util.ArrayList;

final class RestoreArchiveTask implements Runnable {
    final ArchiveImporter archiveReader;
    private final long[] mediaIds;
    private final Uri archiveUri;
    private final ProgressDialogFragment progressDialog;
    final MainActivity activity;

    RestoreArchiveTask(MainActivity mainActivity, int protectionLevel,
                       long[] recordItemIds, Uri archiveUri, ProgressDialogFragment progressDialog) {
        activity = mainActivity;
        mediaIds = recordItemIds;
        this.archiveUri = archiveUri;
        this.progressDialog = progressDialog;
        archiveReader = new ArchiveImporter(mainActivity, protectionLevel);
    }

    @Override
    public final void run() {
        long[] result = null;

        try {
            // pass the existing record ids to the importer
            ArchiveImporter reader = archiveReader;
            reader.existingRecordIds = mediaIds;
            // A null id array gives a null list rather than an empty one.
            if (mediaIds != null) {
                int count = mediaIds.length;
                reader.recordIds = new ArrayList<>(mediaIds.length);
                for (int i = 0; i < count; i++) {
                    reader.recordIds.add(mediaIds[i]);
                }
            } else {
                reader.recordIds = null;
            }
            // import records and notify user
            result = reader.importFromUri(archiveUri);

        } catch (FileSizeMismatchException e) {
            // If an error occurred, notify the user
            activity.runOnUiThread(new
                    RestoreResultRunnable(this, progressDialog, null,
                    R.string.archive_incorrect_format));
            // Each return ends run after its failure post, so the success post below is not sent
            // as well.
            return;
        } catch (ArchiveLimitException e) {
            activity.runOnUiThread(new
                    RestoreResultRunnable(this, progressDialog, null,
                    R.string.cannot_read_archive));
            return;
        } catch (ArchiveException ae) {
            // If an error occurred, notify the user
            activity.runOnUiThread(new
                    RestoreResultRunnable(this, progressDialog, null,
                    R.string.archive_restore_failed_message));
            return;
        } catch (Throwable t) {
            // Dismisses the dialog with no result and no message before rethrowing the unexpected
            // error.
            activity.runOnUiThread(new
                    RestoreResultRunnable(this, progressDialog, null,
                    0));
            throw t;
        }
        // On success, passes the ids returned by importFromUri with message id 0.
        activity.runOnUiThread(new
                RestoreResultRunnable(this, progressDialog, result, 0));
    }
}
