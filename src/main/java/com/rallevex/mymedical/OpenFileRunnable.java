/*
 * Runnable that opens the given file through MainActivity.openArchive, passing it as a file Uri.
 */
package com.rallevex.mymedical;

import android.net.Uri;

import java.io.File;

final class OpenFileRunnable implements Runnable {
    final MainActivity activity;
    private final File file;

    OpenFileRunnable(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        MainActivity.openArchive(activity, Uri.fromFile(file));
    }
}
