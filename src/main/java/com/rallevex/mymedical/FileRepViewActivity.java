/*
 * Shows a stored file's thumbnail and editable caption, loaded once in onCreate from the database
 * row named by the intent's file id into fileRepValues. The menu offers view, share and delete:
 * view and delete first open a confirmation dialog whose listener gets this activity, while share
 * copies the attachment to a cache file and hands its URI on. Leaving the screen through finish
 * writes back a changed caption. A lock closes the screen instead of asking for authentication.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One document or photo: its preview and caption, with view, share and delete. Result 2 tells
 * the caller that the file was changed or deleted.
 */
public class FileRepViewActivity extends PasswordLockActivity implements View.OnClickListener {

	/**
	 * Read from the intent, and -1 when the extra is absent; used both for the query and for
	 * saving the caption.
	 */
	long filerepId;
	/**
	 * Null unless the intent carries a media source extra.
	 */
	Pair<Long, RecordSource> mediaPair;
	/**
	 * The row as loaded; finish compares the edited caption with its caption to decide whether to
	 * save.
	 */
	ContentValues fileRepValues;
	EditText captionView;

	@Override
	public final boolean isLockedNow() {
		// Both must hold, so with privacy off for documents and photos this method reports
		// unlocked.
		return super.isLockedNow() && ItemsActivity.isPrivacyEnabled(this, RecordSource.DOCUMENTS_PHOTOS);
	}

	@Override
	public final void openAuthentication() {
		// Closing goes through the overridden finish, so an edited caption is still saved.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filerep_view_activity);

		filerepId = getIntent().getLongExtra("com.rallevex.mymedical.filerep_id", -1L);
		String source = getIntent().getStringExtra("com.rallevex.mymedical.media_source");
		if (source != null) {
			// An unknown source name makes valueOf throw IllegalArgumentException, which ends
			// onCreate.
			mediaPair = Pair.create(getIntent().getLongExtra("com.rallevex.mymedical.media_id", -1L),
					RecordSource.valueOf(source));
		}

		Cursor cursor = LocalStoreDatabase.getInstance().queryFileRep(filerepId, false);
		fileRepValues = new ContentValues();
		// With no matching row the values stay empty, leaving no thumbnail and a null caption.
		if (cursor.getCount() > 0) {
			DatabaseUtils.cursorRowToContentValues(cursor, fileRepValues);
		}
		cursor.close();

		byte[] thumbnail = fileRepValues.getAsByteArray("thumbnail");
		if (thumbnail != null) {
			((ImageView) findViewById(R.id.filerep_image)).setImageBitmap(
					BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
		}
		captionView = (EditText) findViewById(R.id.filerep_caption);
		captionView.setText(fileRepValues.getAsString("caption"));
		captionView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Posting queues the runnable on the view, so it runs after this click has been handled.
		captionView.post(new ShowKeyboardRunnable(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_item_view_file, 0, R.string.view_file).setShowAsAction(1);
		menu.add(0, R.id.menu_item_share, 0, R.string.share).setShowAsAction(1);
		menu.add(0, R.id.menu_item_delete, 0, R.string.delete).setShowAsAction(1);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_view_file:
			// Viewing and deleting wait for confirmation; sharing runs at once.
			ConfirmDialogFragment view = ConfirmDialogFragment.newInstance(R.string.view_file, R.string.view_file_message);
			view.setListener(new ViewFileListener(this));
			view.show(getSupportFragmentManager(), "viewFileFragment");
			return true;
		case R.id.menu_item_share:
			// createShareUri returns null when no cache file is made or copying fails, and that
			// null is passed on as is.
			shareFile(createShareUri(), fileRepValues.getAsString("filename"), null, null);
			return true;
		case R.id.menu_item_delete:
			ConfirmDialogFragment delete = ConfirmDialogFragment.newInstance(R.string.delete_file, R.string.delete_file_message);
			delete.setListener(new DeleteFileListener(this));
			delete.show(getSupportFragmentManager(), "deleteFileFragment");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The attachment sits in private storage, so other apps get a copy in the external cache.
	 */
	Uri createShareUri() {
		String filename = fileRepValues.getAsString("filename");
		File copy = FileUtils.getCacheFile(FileUtils.getExtension(filename), this);
		if (copy == null) {
			return null;
		}
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(FileUtils.getAttachmentFile(this, filename));
			output = new FileOutputStream(copy);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			return null;
		} finally {
			FileUtils.closeQuietly(input);
			FileUtils.closeQuietly(output);
		}
		return Uri.fromFile(copy);
	}

	/**
	 * A changed caption is saved when the screen closes.
	 */
	@Override
	public void finish() {
		String caption = captionView.getText().toString();
		String stored = fileRepValues.getAsString("caption");
		// A null stored caption counts as empty: stored null with empty text writes nothing, while
		// stored "Flu" with empty text saves null.
		if (!caption.equals(stored == null ? "" : stored)) {
			ContentValues values = new ContentValues();
			values.put("caption", caption.length() > 0 ? caption : null);
			LocalStoreDatabase.getInstance().updateRecord(filerepId, RecordSource.DOCUMENTS_PHOTOS, values);
			setResult(2);
		}
		super.finish();
	}
}
