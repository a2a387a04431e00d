/*
 * Lists one record's file reps in an auto-fit grid backed by a local-store cursor, and adds new
 * ones from a camera photo, a camera video, a gallery image or the file chooser. Each way out
 * starts an activity with its own request code, 2 to 5, and onActivityResult turns the result into
 * a Uri for addFile. addFile copies the Uri to a local file and builds values holding the name, a
 * minute-rounded date and a thumbnail. In normal mode these values are inserted, the grid is
 * refreshed and an update broadcast is sent. In chooser mode they go to the listener.
 */
package com.rallevex.mymedical;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid of a record's documents and photos, and the dialog that adds one from the camera, the
 * gallery or a file. In chooser mode (argument "com.mymedical.rallevex.filerep.mode" = 1) it
 * reports to its listener instead: a new file through onRecordSaved, a picked one through
 * onRecordDeleted.
 */
public class FileRepsFragment extends SherlockFragment implements AdapterView.OnItemClickListener, ChoiceListener {

	private RecordListener listener;
	private FileRepCursorAdapter adapter;
	/**
	 * The file Uri the camera app is told to write into; results for codes 2 and 3 read it back
	 * from here rather than from the result intent.
	 */
	private Uri captureUri;
	/**
	 * Set only in chooser mode and reset to null on each dialog, so the label match in
	 * onItemSelected cannot succeed in normal mode.
	 */
	private String existingKey;
	/**
	 * Rebuilt on each showing with that showing's labels; selections are dispatched by label, not
	 * by position.
	 */
	private AddFileChoiceListener addFileChoiceListener;

	public static FileRepsFragment newInstance(Bundle args) {
		FileRepsFragment fragment = new FileRepsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	private boolean isChooser() {
		// A missing mode argument reads as 0, which is normal mode.
		return getArguments().getInt("com.mymedical.rallevex.filerep.mode", 0) == 1;
	}

	private long getRecordId() {
		return getArguments().getLong("com.rallevex.mymedical.intent_record_id", 0L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			captureUri = savedInstanceState.getParcelable("captureUri");
		}
		// Normal mode offers the add action in the menu; chooser mode reaches the dialog only
		// through the public showAddFileDialog.
		setHasOptionsMenu(!isChooser());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera output if the fragment is recreated while the camera app is in
		// front, so onActivityResult can still find the file.
		outState.putParcelable("captureUri", captureUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = new GridView(getActivity());
		grid.setId(R.id.filereps_grid);
		grid.setColumnWidth(ResourceUtils.getDimensionPixelSize(R.dimen.filerep_preview_width));
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setBackgroundColor(ResourceUtils.getResources().getColor(R.color.background));
		adapter = new FileRepCursorAdapter(getActivity(),
				LocalStoreDatabase.getInstance().queryFileReps(null, getRecordId()));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onDestroyView() {
		// Drops the grid's cursor along with the view; the next onCreateView queries a fresh one.
		adapter.changeCursor(null);
		super.onDestroyView();
	}

	private void refresh() {
		// The adapter is null before the first onCreateView; the broadcast is sent either way.
		if (adapter != null) {
			adapter.changeCursor(LocalStoreDatabase.getInstance().queryFileReps(null, getRecordId()));
		}
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				new Intent("com.rallevex.mymedical.action.updateitems"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, R.id.menu_item_add, 0, R.string.add_document_photo).setShowAsAction(2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_add) {
			showAddFileDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isChooser()) {
			// In chooser mode a tap picks an existing file rep and reports its row id; no viewer
			// opens.
			listener.onRecordDeleted(id);
		} else {
			Intent intent = new Intent(getActivity(), FileRepViewActivity.class);
			intent.putExtra("com.rallevex.mymedical.filerep_id", id);
			// Under request code 1, the viewer's result code 2 makes onActivityResult refresh the
			// grid.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Offers the ways to add a file; in chooser mode also the files the record already has.
	 */
	public void showAddFileDialog() {
		List<String> options = new ArrayList<String>(5);
		String photoKey = null, videoKey = null;
		// Camera options appear only when a camera is present; otherwise photoKey and videoKey
		// stay null. For example, normal mode with a camera lists 4 options, and chooser mode
		// without one lists 3.
		if (CameraUtils.hasCamera(getActivity())) {
			options.add(photoKey = ResourceUtils.getString(R.string.take_photo));
			options.add(videoKey = ResourceUtils.getString(R.string.record_video));
		}
		String galleryKey = ResourceUtils.getString(R.string.choose_photo);
		String fileKey = ResourceUtils.getString(R.string.choose_file);
		options.add(galleryKey);
		options.add(fileKey);
		existingKey = null;
		if (isChooser()) {
			options.add(existingKey = ResourceUtils.getString(R.string.choose_from_documents_photos));
		}
		addFileChoiceListener = new AddFileChoiceListener(this, photoKey, videoKey, galleryKey, fileKey);
		ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(
				ResourceUtils.getString(R.string.add_document_photo), options.toArray(new String[0]));
		dialog.setListener(this);
		dialog.show(getFragmentManager(), "addFileRepFragment");
	}

	@Override
	public void onItemSelected(String item, int position) {
		// The existing-files option asks the host to refresh; every other label goes to
		// addFileChoiceListener.
		if (item.equals(existingKey)) {
			listener.onRefresh();
		} else {
			addFileChoiceListener.onItemSelected(item, position);
		}
	}

	@Override
	public void onClearSelected() {
	}

	private void capture(String action, String extension, int requestCode) {
		File file = FileUtils.getCacheFile(extension, getActivity());
		// Without a cache file to write into, no capture starts and captureUri keeps its previous
		// value.
		if (file == null) {
			ToastHelper.showToast(R.string.photo_storage_unavailable);
			return;
		}
		captureUri = Uri.fromFile(file);
		Intent intent = new Intent(action);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		startActivityForResult(intent, requestCode);
	}

	/** A photo from the camera. */
	void newPhoto() {
		capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg", 2);
	}

	/** A video from the camera. */
	void newCamera() {
		capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4", 3);
	}

	void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 4);
	}

	void browseForFile() {
		Intent intent = new Intent(getActivity(), FileChooserActivity.class);
		intent.putExtra(FileChooserActivity.l, false);
		intent.putExtra(FileChooserActivity.j, false);
		intent.putExtra(FileChooserActivity.g, false);
		startActivityForResult(intent, 5);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Viewer results are handled before the RESULT_OK check, because only the viewer's own
		// result code 2 matters.
		if (requestCode == 1) {
			if (resultCode == 2) {
				refresh();
			}
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri source = null;
		// Camera results use the Uri fixed before capture, so a null data intent is accepted for
		// codes 2 and 3.
		if (requestCode == 2 || requestCode == 3) {
			source = captureUri;
		} else if (requestCode == 4 && data != null) {
			source = data.getData();
		} else if (requestCode == 5 && data != null) {
			// Only the first chosen file is added; a missing or empty list adds nothing.
			List<File> files = (List<File>) data.getSerializableExtra(FileChooserActivity.n);
			if (files != null && !files.isEmpty()) {
				source = Uri.fromFile(files.get(0));
			}
		}
		if (source != null) {
			addFile(source);
		}
	}

	private void addFile(Uri source) {
		File file;
		// A thrown IOException and a null return both count as failure and share one toast.
		try {
			file = FileUtils.copyUriToFile(getActivity(), source);
		} catch (IOException e) {
			file = null;
		}
		if (file == null) {
			ToastHelper.showToast(R.string.file_could_not_be_added);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("filename", file.getName());
		// To the minute, as an archive keeps it, so that a merge finds the file again.
		values.put("creationDate", DateValue.toUtcOffsetMillis(System.currentTimeMillis()) / 60000 * 60000);
		values.put("thumbnail", BitmapUtils.loadScaledJpeg(file));
		if (isChooser()) {
			// In chooser mode nothing is stored here; the listener receives the values built
			// above.
			listener.onRecordSaved(values);
		} else {
			LocalStoreDatabase.getInstance().insertFileRep(values, getRecordId(), -1, null);
			refresh();
		}
	}
}
