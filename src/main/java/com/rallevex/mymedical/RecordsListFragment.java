/*
 * Lists all patient records from queryPatients in a SimpleCursorAdapter that binds each row's
 * title and photo, with this fragment as the ViewBinder for the photo. In two-pane mode the list
 * gets an add-record header and a selected record is shown by MainActivity. In single pane it gets
 * a settings and help footer and an options menu, and it starts RecordSummaryActivity. The cursor
 * is opened in onStart through loadRecords and closed in onStop, where the two broadcast receivers
 * are also registered and unregistered. While PasswordLockActivity reports a lock, settings and
 * the options menu start AuthenticationActivity.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class RecordsListFragment extends SherlockListFragment implements
		SimpleCursorAdapter.ViewBinder {

	/**
	 * Cursor behind the adapter; it is replaced by loadRecords and closed in onStop, so it is only
	 * usable between onStart and onStop.
	 */
	private Cursor recordCursor;

	private BroadcastReceiver recordsUpdateReceiver = new RecordsReloadReceiver(
			this);
	private BroadcastReceiver contentChangeReceiver = new RecordsRefreshReceiver(
			this);

	/**
	 * True only for a fresh creation, so the first onStart opens the first record and later starts
	 * just reload the list.
	 */
	private boolean needsInitialLoad;

	public RecordsListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The options menu, with its add-record item, exists only in single pane; two-pane uses
		// the header's add button.
		setHasOptionsMenu(!MyMedicalApplication.isTwoPane);
		if (MyMedicalApplication.isTwoPane) {
			getListView().setHeaderDividersEnabled(false);
			View recordsListHeader = getActivity().getLayoutInflater().inflate(
					R.layout.records_list_header, getListView(), false);
			getListView().addHeaderView(recordsListHeader, null, false);
			View addRecordButton = recordsListHeader
					.findViewById(R.id.add_record_button);
			addRecordButton.setOnClickListener(new AddRecordClickListener(this));
		} else {
			getListView().setFooterDividersEnabled(false);
			View footer = getActivity().getLayoutInflater().inflate(
					R.layout.main_footer, getListView(), false);
			getListView().addFooterView(footer);
			getActivity().findViewById(R.id.settings_button)
					.setOnClickListener(new SettingsClickListener(this));
			getActivity().findViewById(R.id.help_button)
					.setOnClickListener(new HelpClickListener(this));
			getListView().setBackgroundResource(R.drawable.clipboard_background);
		}
		needsInitialLoad = savedInstanceState == null;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (needsInitialLoad) {
			needsInitialLoad = false;
			openFirstRecord();
		} else {
			loadRecords();
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contentChangeReceiver,
				new IntentFilter("com.rallevex.mymedical.action.contentchange"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recordsUpdateReceiver,
				new IntentFilter("com.rallevex.mymedical.action.updaterecords"));
	}

	@Override
	public void onStop() {
		super.onStop();
		recordCursor.close();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recordsUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contentChangeReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);
	}

	/**
	 * While locked, every item starts AuthenticationActivity with request code 0 and is reported
	 * as handled; onActivityResult acts only on request code 400.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		if (PasswordLockActivity.isLocked(getActivity())) {
			startActivityForResult(new Intent(getActivity(),
					AuthenticationActivity.class), 0);
		} else {
			switch (item.getItemId()) {
			case R.id.menu_item_add_record:
				confirmCreateRecord();
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
			}
		}
		return consumed;
	}
	
	/**
	 * loadRecords leaves at least one row, so in two-pane mode moveToFirst has a row to read.
	 */
	public final void openFirstRecord() {
		loadRecords();
		if (MyMedicalApplication.isTwoPane) {
			recordCursor.moveToFirst();
			long recordId = recordCursor.getLong(recordCursor
					.getColumnIndex("_id"));
			((MainActivity) getActivity()).showRecordSummary(recordId);
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == 553) {
			// 400 is the request code requestSettings uses; only that request opens settings after
			// result code 553.
			if (requestCode == 400) {
				openSettings();
			}
		}
	}

	public final void requestSettings() {
		if (PasswordLockActivity.isLocked(getActivity())) {
			startActivityForResult(new Intent(getActivity(),
					AuthenticationActivity.class).putExtra(
					"com.rallevex.mymedical.authtitle",
					R.string.please_enter_the_password),
					400);
		} else {
			openSettings();
		}
	}

	private void openSettings() {
		startActivity(new Intent(getActivity(), SettingsActivity.class));
	}

	public final void openHelp() {
		startActivity(new Intent(getActivity(), HelpActivity.class));
	}

	/**
	 * CreateRecordConfirmListener receives this fragment and handles the answer.
	 */
	public final void confirmCreateRecord() {
		ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
				R.string.new_record, R.string.prompt_create_record_message);
		confirmDialog.setListener(new CreateRecordConfirmListener(this));
		confirmDialog.show(getActivity().getSupportFragmentManager(),
				"createRecordConfirmationDialogFragment");
	}

	/**
	 * Inserts a record titled with the new_record string and reloads the list; in two-pane mode it
	 * also shows the new record's summary.
	 */
	public final void createRecordAndOpen() {
		long recordId = LocalStoreDatabase.getInstance().insertPatient(
				ResourceUtils.getString(R.string.new_record));
		loadRecords();
		if (MyMedicalApplication.isTwoPane) {
			((MainActivity) getActivity()).showRecordSummary(recordId);
		}
	}

	/**
	 * Closes any previous cursor, then queries all patients; when none exist it inserts one titled
	 * with my_information and queries again. On API 11 and up the constructor with flags 0
	 * registers no content observer, so the adapter does not requery on its own.
	 */
	@TargetApi(11)
	final void loadRecords() {
		if (recordCursor != null) {
			recordCursor.close();
		}
		recordCursor = LocalStoreDatabase.getInstance().queryPatients();
		if (recordCursor.getCount() == 0) {
			recordCursor.close();
			LocalStoreDatabase.getInstance().insertPatient(
					ResourceUtils.getString(R.string.my_information));
			recordCursor = LocalStoreDatabase.getInstance().queryPatients();
		}
		String[] from = new String[] { "patientTitle", "patientPhoto" };
		int[] to = new int[] { R.id.record_row_name_text,
				R.id.record_row_image };
		SimpleCursorAdapter adapter;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			adapter = new SimpleCursorAdapter(getActivity(),
					R.layout.records_list_row, recordCursor, from, to);
		} else {
			adapter = new SimpleCursorAdapter(getActivity(),
					R.layout.records_list_row, recordCursor, from, to, 0);
		}
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}

	/**
	 * id is the cursor's _id column, which SimpleCursorAdapter reports as the row id, so it is the
	 * patient id.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (MyMedicalApplication.isTwoPane) {
			((MainActivity) getActivity()).showRecordSummary(id);
		} else {
			Intent intent = new Intent(getActivity(), RecordSummaryActivity.class);
			intent.putExtra("com.rallevex.mymedical.intent_record_id", id);
			startActivity(intent);
		}
	}

	/**
	 * Handles only the photo ImageView: it decodes the blob or falls back to ic_profile, then sets
	 * the background LevelListDrawable to level 1 or 0. Returning false for the title lets the
	 * adapter bind the text itself.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view instanceof ImageView) {
			int blobIndex = columnIndex;
			Bitmap bitmap = null;
			if (!cursor.isNull(blobIndex)) {
				byte[] blob = cursor.getBlob(blobIndex);
				bitmap = BitmapFactory.decodeByteArray(blob, 0,
						blob.length);
			}
			ImageView imageView = (ImageView) view;
			if (bitmap == null) {
				imageView.setImageResource(R.drawable.ic_profile);
			} else {
				imageView.setImageBitmap(bitmap);
			}
			((LevelListDrawable) imageView.getBackground())
					.setLevel(bitmap != null ? 1 : 0);
			return true;
		}
		return false;
	}

}
