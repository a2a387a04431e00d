/*
 * Base activity that gives subclasses an up button and a shareFile method, which offers a file to
 * other apps or saves it locally. shareFile keeps the file's Uri in CaptureUriHolder and starts a
 * chooser whose extra entry opens FileChooserActivity. onActivityResult later reads that Uri back
 * and moves the file to the picked destination. shareFile must therefore run before the result
 * arrives, and each new call replaces the stored Uri.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

/**
 * Base activity with an up button, analytics tracking and sharing or saving of files
 *
 */
public class ShareActivity extends SherlockFragmentActivity {

    /**
     * Request code that ties the chooser result back to onActivityResult.
     */
    private static final int INTENT_SHARE_FILE = 1122;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the home icon as up; onOptionsItemSelected finishes the activity when it is
        // pressed.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called with this activity on each start, and paired with the no-argument call in onStop.
        com.google.a.a.a.p.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.a.a.a.p.a((Context) this).a();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == INTENT_SHARE_FILE && resultCode == RESULT_OK) {
            // Results whose action contains dropbox are left alone; only other results are read as
            // a file list.
            final boolean isDropbox = data.getAction() != null &&
                    data.getAction().contains("dropbox");

            if (!isDropbox) {
                @SuppressWarnings("unchecked")
                final List<File> fileList = (List<File>) data.getSerializableExtra(FileChooserActivity.n);

                if (fileList != null && fileList.size() > 0) {
                    // Only the first picked file is used as the destination.
                    final File destFile = fileList.get(0);
                    final Uri captureUri = CaptureUriHolder.captureUri;

                    if (captureUri != null) {
                        final File sourceFile = new File(captureUri.getPath());
                        // renameTo moves the captured file rather than copying it. If the move
                        // fails, for example across file systems, a toast reports it.
                        if (!sourceFile.renameTo(destFile)) {
                            ToastHelper.showToast(R.string.cannot_save_file_message);
                        }
                    }
                }
            }
        }

        // Every result reaches the superclass, including those handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void shareFile(final Uri uri, final String fileName, final String title, final String message) {
        // Stored statically so onActivityResult can find the source file after the chooser
        // returns.
        CaptureUriHolder.captureUri = uri;

        // The subject falls back from title, to fileName, to the uri's last path segment.
        // defaultName (fileName or that segment) also names the default entry in the save chooser.
        final String defaultName = fileName == null ? uri.getLastPathSegment() : fileName;
        final String subject = title == null ? defaultName : title;

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) message);
        }

        // Add data to the intent, the receiving app will decide what to do with it.
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Guessed from the path's extension. An unknown extension yields null, and the
            // wildcard type is used instead.
            final String mimeType = URLConnection.guessContentTypeFromName(uri.getPath());
            intent.setType(mimeType != null ? mimeType : "*/*");
        }

        final CharSequence shareString = ResourceUtils.getString(R.string.share);
        final Intent chooser = Intent.createChooser(intent, shareString);

        final Intent saveIntent = new Intent(this, FileChooserActivity.class);
        // The save entry carries this app's save label and icon, and is added to the chooser as an
        // extra target beside the share apps.
        final LabeledIntent labeledSaveIntent = new LabeledIntent(saveIntent, getPackageName(),
                R.string.save, R.drawable.ic_save_file);
        labeledSaveIntent.putExtra(FileChooserActivity.l, true);
        labeledSaveIntent.putExtra(FileChooserActivity.m, defaultName);

        final Intent[] initialIntents = new Intent[] { labeledSaveIntent };
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        // Started for a result so that a save made through FileChooserActivity comes back to
        // onActivityResult.
        startActivityForResult(chooser, INTENT_SHARE_FILE);
    }
}
