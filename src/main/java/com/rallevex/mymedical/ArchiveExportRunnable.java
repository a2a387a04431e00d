/*
 * Builds one archive from the files of the given media ids on a worker thread, then reports back
 * on the UI thread. run asks AttachmentArchiver for the attachment files, and the stored files
 * when needed, writes them into one archive, then deletes the attachment files. Each caught
 * failure becomes a message string id. On every path ArchiveCompletionRunnable is posted to the
 * activity's UI thread, carrying that id and the archive Uri.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.List;

final class ArchiveExportRunnable implements Runnable {
    final ArchiveAttachmentFragment exportFragment;
    private final boolean attachMedia;
    private final long[] mediaIds;
    private final boolean includeThumbnails;

    ArchiveExportRunnable(ArchiveAttachmentFragment exportFragment,
                          boolean attachMedia, long[] mediaIds, boolean includeThumbnails) {
        this.exportFragment = exportFragment;
        this.attachMedia = attachMedia;
        this.mediaIds = mediaIds;
        this.includeThumbnails = includeThumbnails;
    }

    @Override
    public final void run() {
        // Stays 0 on success. A caught archive failure sets a message id, and a non-zero id makes
        // the final post drop the Uri.
        int exStringId = 0;
        Uri exportedUri = null;
        AttachmentArchiver archiver =
                new AttachmentArchiver(exportFragment.getActivity());

        try {
            List attachedFilePaths = null;
            if (attachMedia) {
                // get the files to archive including the stored files
                attachedFilePaths = archiver.getAttachmentFiles(
                        mediaIds, true);
                // check the contained media file sizes are below attachment limits
                List storeFilePaths = archiver.getStoredFiles(mediaIds);
                long attachmentBytes = 0;
                Iterator attIt = attachedFilePaths.iterator();
                while (attIt.hasNext()) {
                    attachmentBytes += ((File) attIt.next()).length();
                }
                Iterator storeIt = storeFilePaths.iterator();
                while (storeIt.hasNext()) {
                    attachmentBytes += ((File) storeIt.next()).length();
                }
                // The attachment and stored files are summed together. For example, 12,000,000 +
                // 8,000,000 bytes reaches the 20,000,000 limit exactly and is rejected, because
                // the test is >=. The attachment files are deleted before throwing, so they are
                // not left behind.
                if (attachmentBytes >= 20000000L) {
                    AttachmentArchiver.deleteFiles(attachedFilePaths);
                    throw new ArchiveStreamException(archiver);
                }
                exportedUri = archiver.createArchive(
                        attachedFilePaths, storeFilePaths);
                AttachmentArchiver.deleteFiles(attachedFilePaths);
            } else {
                // archive without size check, stored files only if requested
                attachedFilePaths = archiver.getAttachmentFiles(
                        mediaIds, includeThumbnails);
                exportedUri = archiver.createArchive(
                        attachedFilePaths, includeThumbnails
                                ? archiver.getStoredFiles(mediaIds) : null);
                AttachmentArchiver.deleteFiles(attachedFilePaths);
            }

        } catch (ArchiveStreamException e) {
            exStringId = R.string.archive_too_large_to_attach;
        } catch (ArchiveCreateException e) {
            exStringId = R.string.cannot_write_archive_storage_unavailable;
        } catch (FileSizeMismatchException e) {
            exStringId = R.string.archive_incorrect_format;
        } catch (ArchiveException ae) {
            exStringId = R.string.cannot_write_archive;
        } catch (Throwable t) {
            // Posts a completion with no message and no Uri before rethrowing, so the UI side
            // still hears that the export ended.
            exportFragment.getActivity().runOnUiThread(
                    new ArchiveCompletionRunnable(this, 0, null));
            throw t;
        }
        // If a failure comes after createArchive returned, for example while deleting files,
        // exportedUri is set but is replaced by null because exStringId is non-zero.
        exportFragment.getActivity().runOnUiThread(
                new ArchiveCompletionRunnable(this,
                        exStringId, exStringId == 0 ? exportedUri : null));
    }
}
