/*
 * Shows one medical record: a header with the patient photo and name, and below it one row per
 * RecordSource section, with menu actions to export, archive or delete the record. Opening a
 * private section while locked, or running a menu action while locked, is held back until
 * authentication, and for this fragment's own requests onActivityResult runs the held step when
 * the result code is 553. Photo changes start in takePhoto or pickPhoto and come back in
 * onActivityResult. savePhoto then stores a JPEG, redraws the header and broadcasts an
 * updaterecords intent. recordId, recordPhotoUri and lastSelectedSource survive recreation through
 * the saved state bundle.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays information about a single record.
 */
public class RecordSummaryFragment extends ActionBarListFragment implements
		UriCallback {

	/**
	 * Tag object set on the image button while it shows the default profile drawable;
	 * showPhotoOptions compares the tag by identity against this same instance.
	 */
	private static final Integer PLACEHOLDER_TAG = 1;

	/**
	 * Patient row id shown here, read from the saved state, the fragment arguments or the activity
	 * intent, in that order, with 0 when none of these carries it.
	 */
	long recordId;
	/**
	 * File URI handed to the camera in takePhoto; it is saved in the bundle so onActivityResult
	 * can still load the photo if the fragment is recreated while the camera runs.
	 */
	private Uri recordPhotoUri;
	/**
	 * Index into RecordSource.values() of the last section opened, or -1 when none has been
	 * opened.
	 */
	private int lastSelectedSource;

	/**
	 * Both receivers are registered in onResume and unregistered in onPause, so they only hear
	 * broadcasts while the fragment is resumed.
	 */
	private BroadcastReceiver recordsUpdateReceiver = new UpdateReceiver(this);
	private BroadcastReceiver itemsUpdateReceiver = new RecordsChangedReceiver(
			this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated.
		outState.putLong("recordID", recordId);
		outState.putParcelable("recordPhotoTempUri", recordPhotoUri);
		outState.putInt("lastSelectedSource", lastSelectedSource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			recordId = savedInstanceState.getLong("recordID");
			recordPhotoUri = (Uri) savedInstanceState
					.getParcelable("recordPhotoTempUri");
			// A default of -1 keeps openLastSelectedItem from acting when the bundle lacks the
			// key.
			lastSelectedSource = savedInstanceState.getInt(
					"lastSelectedSource", -1);
		} else {
			if (getArguments() != null) {
				recordId = getArguments().getLong(
						"com.rallevex.mymedical.intent_record_id", 0);
			} else {
				recordId = getActivity().getIntent().getLongExtra(
						"com.rallevex.mymedical.intent_record_id", 0);
			}
			recordPhotoUri = null;
			lastSelectedSource = -1;
		}
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.record_summary_header, getListView(), false);
		// The header goes in before the real adapter, which is set further down, because older
		// ListView versions reject headers added after an adapter.
		setListAdapter(null);
		// The header is not selectable and takes list position 0, so row positions are one higher
		// than section indexes.
		getListView().addHeaderView(header, null, false);
		// refreshHeader looks the header views up through the activity, so it comes after
		// addHeaderView.
		refreshHeader();
		ImageButton recordImageButton = (ImageButton) getActivity()
				.findViewById(R.id.record_image);
		recordImageButton
				.setOnClickListener(new PhotoClickListener(this,
						recordImageButton));
		Button recordNameButton = (Button) getActivity().findViewById(
				R.id.record_name_text);
		recordNameButton.setOnClickListener(new RenameClickListener(this,
				recordNameButton));
		getListView().setHeaderDividersEnabled(false);
		getListView().setFooterDividersEnabled(false);
		// Rows follow RecordSource declaration order, so a row's index doubles as the index into
		// RecordSource.values() in openItem and showItem.
		RecordSource[] items = RecordSource.values();
		String[] itemDisplayNames = new String[items.length];
		int i = 0;
		for (RecordSource item : items) {
			itemDisplayNames[i++] = item.getTitle();
		}
		RecordSummaryAdapter adapter = new RecordSummaryAdapter(getActivity(),
				itemDisplayNames, recordId);
		setListAdapter(adapter);
		// On recreation no section is opened here.
		if (savedInstanceState == null) {
			// Open the first section if we're in two-pane mode
			if (MyMedicalApplication.isTwoPane) {
				openItem(0);
			}
		}
	}

	/**
	 * Shows the password prompt again for the last opened section when the layout is two-pane, the
	 * app is locked and that section is private; in every other case it does nothing, including
	 * when no section was opened yet (-1).
	 */
	public final void openLastSelectedItem() {
		if (lastSelectedSource >= 0 && MyMedicalApplication.isTwoPane) {
			RecordSource item = RecordSource.values()[lastSelectedSource];
			// When isLocked is true, opening a section goes through authenticateAndShowItem.
			if (PasswordLockActivity.isLocked(getActivity())
					&& ItemsActivity.isPrivacyEnabled(getActivity(), item)) {
				((MainActivity) getActivity()).showAuthentication(recordId, item);
			}
		}
	}

	/**
	 * Builds a wrench icon that opens a PopupMenu filled with the record menu; PopupMenu needs API
	 * 11, hence the TargetApi mark. Taps on the icon and on menu items go to the two listener
	 * objects, which receive this fragment.
	 */
	@Override
	@TargetApi(11)
	public final View getActionBarView() {
		ImageView wrenchButton = new ImageView(getActivity());
		wrenchButton.setImageResource(R.drawable.ic_wrench);
		final PopupMenu popup = new PopupMenu(getActivity(), wrenchButton);
		popup.getMenuInflater().inflate(R.menu.record_summary_menu,
				popup.getMenu());
		wrenchButton.setOnClickListener(new PopupMenuClickListener(this, popup));
		popup.setOnMenuItemClickListener(new MenuItemClickListener(this));
		return wrenchButton;
	}

	/**
	 * Puts the record menu under a wrench submenu that is always shown in the action bar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SubMenu moreMenu = menu.addSubMenu(R.string.options);
		moreMenu.getItem().setIcon(R.drawable.ic_wrench);
		moreMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		inflater.inflate(R.menu.record_summary_menu, moreMenu);
	}

	/**
	 * A submenu parent item such as the wrench goes straight to the superclass, as does any item
	 * startMenuAction does not handle.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean handled = false;
		if (!item.hasSubMenu()) {
			handled = startMenuAction(item.getItemId());
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns true when the action was started, either directly or through authentication. When
	 * locked, the menu id is swapped for one of three fixed request codes that onActivityResult
	 * maps back. For example, delete becomes 39319, returns as R.id.menu_item_record_delete and
	 * then reaches performMenuAction.
	 */
	boolean startMenuAction(int itemId) {
		boolean done = false;
		if (PasswordLockActivity.isLocked(getActivity())) {
			// When isLocked is true, every menu action goes through AuthenticationActivity first
			// and is run from onActivityResult.
			Intent i = new Intent(getActivity(), AuthenticationActivity.class);
			i.putExtra("com.rallevex.mymedical.authtitle",
					R.string.please_enter_the_password);
			// Map the menu action to a request code for after authentication
			switch (itemId) {
			case R.id.menu_item_record_archive:
				itemId = 39320;
				break;
			case R.id.menu_item_record_delete:
				itemId = 39319;
				break;
			case R.id.menu_item_record_export:
				itemId = 39321;
				break;
			default:
				// Other items, such as home, are no record action and need no password here.
				return false;
			}
			startActivityForResult(i, itemId);
			done = true;
		} else {
			done = performMenuAction(itemId);
		}
		return done;
	}

	/**
	 * Runs export, archive or delete for this record and returns false for any other id;
	 * onActivityResult uses that false to treat a returned request code as a section index
	 * instead.
	 */
	private boolean performMenuAction(int itemId) {
		boolean done = true;
		switch (itemId) {
		case R.id.menu_item_record_export:
			Intent i = new Intent(getActivity(), ExportActivity.class);
			i.putExtra("com.rallevex.mymedical.intent_record_id", recordId);
			startActivity(i);
			break;
		case R.id.menu_item_record_archive:
			ArchiveAttachmentFragment archiveFragment = ArchiveAttachmentFragment
					.newInstance(new long[] { recordId });
			// The archive fragment is added under a tag so onUriChanged can find and remove it
			// when the archive URI arrives.
			getFragmentManager().beginTransaction()
					.add(archiveFragment, "ShareArchiveFragment").commit();
			break;
		case R.id.menu_item_record_delete:
			String promptTitle = ResourceUtils.getString(R.string.prompt_delete_record_title);
			String promptMessage = ResourceUtils.getString(R.string.prompt_delete_record_message);
			String patientName = getPatientTitle();
			String positiveText = ResourceUtils.getResources().getString(R.string.yes_delete_record, patientName);
			String negativeText = ResourceUtils.getString(R.string.delete);
			String neutralText = ResourceUtils.getString(R.string.cancel);
			// Nothing is deleted here; the user's choice goes to DeleteRecordConfirmListener,
			// which receives this fragment.
			DestructiveConfirmDialog confirmDialog = DestructiveConfirmDialog
					.newInstance(promptTitle, promptMessage, positiveText,
							negativeText, neutralText);
			confirmDialog.setListener(new DeleteRecordConfirmListener(this));
			FragmentManager fm = getActivity().getSupportFragmentManager();
			confirmDialog.show(fm, "deleteRecordConfirmationDialogFragment");
			break;
		default:
			done = false;
		}
		return done;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Watch for record and item updates
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recordsUpdateReceiver,
				new IntentFilter("com.rallevex.mymedical.action.updaterecords"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(itemsUpdateReceiver,
				new IntentFilter("com.rallevex.mymedical.action.updateitems"));
		// Header and rows are refreshed here because updates broadcast while paused were not
		// received.
		refreshHeader();
		((RecordSummaryAdapter) getListAdapter()).notifyDataSetChanged();
		// In two-pane mode the action bar shows no subtitle and no home or up affordance.
		if (MyMedicalApplication.isTwoPane) {
			getSherlockActivity().getSupportActionBar().setSubtitle(null);
			getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(
					false);
			getSherlockActivity().getSupportActionBar()
					.setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(recordsUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(itemsUpdateReceiver);
	}

	/**
	 * Returns an empty string when the patientTitle column is null; the cursor is closed before
	 * returning.
	 */
	private String getPatientTitle() {
		String patientTitle = "";
		Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(recordId);
		int nameIndex = cursor.getColumnIndex("patientTitle");
		if (!cursor.isNull(nameIndex)) {
			patientTitle = cursor.getString(nameIndex);
		}
		cursor.close();
		return patientTitle;
	}

	/**
	 * Reloads the stored photo and name into the header, decoding the photo blob; a null blob
	 * gives the placeholder image. In two-pane mode the name also becomes the action bar title,
	 * which queries the patient a second time.
	 */
	public final void refreshHeader() {
		Bitmap bitmap = null;
		Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(recordId);
		int blobIndex = cursor.getColumnIndex("patientPhoto");
		if (!cursor.isNull(blobIndex)) {
			byte[] blob = cursor.getBlob(blobIndex);
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		cursor.close();
		updateHeaderImage(bitmap);
		Button nameButton = ((Button) getActivity().findViewById(
				R.id.record_name_text));
		nameButton.setText(getPatientTitle());
		if (MyMedicalApplication.isTwoPane) {
			getSherlockActivity().getSupportActionBar().setTitle(
					getPatientTitle());
		}
	}

	/**
	 * Offers up to three options in this order: remove, only when a real photo is shown; take,
	 * only when the device has a camera; and choose, always. With no photo and no camera the
	 * dialog lists just the choose option. The listener receives the remove and take labels.
	 */
	public final void showPhotoOptions(ImageButton recordImageButton) {
		List<String> options = new ArrayList<String>(3);
		String removeOption = ResourceUtils.getString(R.string.delete_photo);
		if (recordImageButton.getTag() != PLACEHOLDER_TAG) {
			// A photo is displayed
			options.add(removeOption);
		}
		String takeOption = ResourceUtils.getString(R.string.take_photo);
		if (CameraUtils.hasCamera(getActivity())) {
			options.add(takeOption);
		}
		options.add(ResourceUtils.getString(R.string.choose_photo));
		String title = ResourceUtils.getString(R.string.profile_photo);
		ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(title,
				options.toArray(new String[0]));
		dialog.setListener(new PhotoOptionListener(this, removeOption,
				takeOption));
		FragmentManager fm = getActivity().getSupportFragmentManager();
		dialog.show(fm, "recordImageFragment");
	}

	/**
	 * The placeholder sets PLACEHOLDER_TAG and a photo sets tag 0. The button background must be a
	 * LevelListDrawable, which is switched to level 1 with a photo and level 0 without.
	 */
	private void updateHeaderImage(Bitmap bitmap) {
		ImageButton imageButton = (ImageButton) getActivity().findViewById(
				R.id.record_image);
		if (bitmap == null) {
			imageButton.setImageDrawable(ResourceUtils.getResources().getDrawable(
					R.drawable.ic_profile));
			imageButton.setTag(PLACEHOLDER_TAG);
		} else {
			imageButton.setImageBitmap(bitmap);
			imageButton.setTag(0);
		}
		((LevelListDrawable) imageButton.getBackground()).setLevel(bitmap != null ? 1 : 0);		
	}

	/**
	 * A null bitmap clears the stored photo. Otherwise the bitmap is scaled and rotated by
	 * BitmapUtils, then stored as JPEG bytes in the GENERAL_INFORMATION section of this record.
	 * The header shows the processed bitmap, and an updaterecords broadcast carries this class
	 * name as an extra.
	 */
	private void savePhoto(Bitmap photo) {
		ContentValues imageValues = new ContentValues();
		if (photo == null) {
			imageValues.putNull("patientPhoto");
		} else {
			photo = BitmapUtils.scaleAndRotate(photo, true, 0);
			imageValues
					.put("patientPhoto", BitmapUtils.toJpegBytes(photo));
		}
		LocalStoreDatabase.getInstance().updateRecord(recordId,
				RecordSource.GENERAL_INFORMATION, imageValues);
		updateHeaderImage(photo);
		Intent updateIntent = new Intent(
				"com.rallevex.mymedical.action.updaterecords").putExtra(
				"com.rallevex.mymedical.extra.classname", getClass().getName());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
	}

	public final void removePhoto() {
		savePhoto(null);
	}

	/**
	 * Uses request code 1, and the camera writes to recordPhotoUri; if no cache file is available
	 * a toast is shown and no camera starts.
	 */
	public final void takePhoto() {
		File tempFile = FileUtils.getCacheFile("jpg", getActivity());
		if (tempFile != null) {
			recordPhotoUri = Uri.fromFile(tempFile);
		}		
		if (tempFile == null || recordPhotoUri == null) {
			ToastHelper.showToast(R.string.photo_storage_unavailable);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, recordPhotoUri);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Uses request code 2; the picked content comes back in onActivityResult.
	 */
	public final void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 2);
	}

	/**
	 * On result code 553 the held step runs: a menu request code is mapped back to its menu id,
	 * and any other code is a section position passed to showItem. For example, a section opened
	 * at position 1 returns requestCode 1 with 553, so showItem(1) runs. The camera's requestCode
	 * 1 arrives with RESULT_OK instead and loads the photo.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == 553) {
			switch (requestCode) {
			case 39320:
				requestCode = R.id.menu_item_record_archive;
				break;
			case 39319:
				requestCode = R.id.menu_item_record_delete;
				break;
			case 39321:
				requestCode = R.id.menu_item_record_export;
				break;
			}
			boolean performed = performMenuAction(requestCode);
			if (!performed) {
				showItem(requestCode);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				Bitmap fullSize = BitmapUtils.loadUriBitmap(getActivity()
						.getContentResolver(), recordPhotoUri);
				savePhoto(fullSize);
			} else if (requestCode == 2) {
				Bitmap fullSize = null;
				ContentResolver resolver = getActivity().getContentResolver();
				Uri photoUri = intent.getData();
				if (photoUri != null) {
					// MEDIA GALLERY
					String filePath = null;
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = resolver.query(photoUri, filePathColumn,
							null, null, null);
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
						fullSize = BitmapFactory.decodeFile(filePath);
					}
					cursor.close();
				}
				// If no row or path is found, or the file cannot be decoded, fullSize stays null and
				// the stored photo is kept.
				if (fullSize != null) {
					savePhoto(fullSize);
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Opens a text dialog prefilled with the current name, with all text selected; TitleUpdater
	 * receives the name button.
	 */
	public final void showRenameDialog(Button recordName) {
		TextInputDialog renameDialog = TextInputDialog.newInstance(
				ResourceUtils.getString(R.string.rename_record), recordName.getText().toString(),
				FieldValueProvider.toInputType(4));
		renameDialog.selectAllOnShow();
		renameDialog.setListener(new TitleUpdater(this, recordName));
		renameDialog.show(getActivity().getSupportFragmentManager(),
				"RenameRecordDialogFragment");
	}

	/**
	 * Clicks on the header never arrive here, since it was added as not selectable.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is used as the RecordSource index.
		openItem((int) id);
	}

	/**
	 * In two-pane mode MainActivity shows the authentication. In single pane
	 * AuthenticationActivity is started with the position as request code, which onActivityResult
	 * hands back to showItem.
	 */
	private void openItem(int position) {
		// Kept here too, so that the lock covers again a section that a password opened.
		lastSelectedSource = position;
		RecordSource item = RecordSource.values()[position];
		if (PasswordLockActivity.isLocked(getActivity())
				&& ItemsActivity.isPrivacyEnabled(getActivity(), item)) {
			if (MyMedicalApplication.isTwoPane) {
				((MainActivity) getActivity()).showAuthentication(recordId, item);
			} else {
				Intent i = new Intent(getActivity(),
						AuthenticationActivity.class);
				startActivityForResult(i, position);
			}
		} else {
			showItem(position);
		}
	}

	/**
	 * Two-pane mode hands off to MainActivity. Single pane starts TestsSummaryActivity,
	 * FileRepsActivity, or ItemsActivity with the section name, and always adds the record id.
	 */
	private void showItem(int position) {
		lastSelectedSource = position;
		RecordSource item = RecordSource.values()[position];
		if (MyMedicalApplication.isTwoPane) {
			((MainActivity) getActivity()).showItems(recordId, item);
		} else {
			Intent intent;
			if (item == RecordSource.TESTS) {
				intent = new Intent(getActivity(), TestsSummaryActivity.class);
			} else if (item == RecordSource.DOCUMENTS_PHOTOS) {
				intent = new Intent(getActivity(), FileRepsActivity.class);
			} else {
				intent = new Intent(getActivity(), ItemsActivity.class);
				intent.putExtra("com.rallevex.mymedical.intent_item_id", item.name());
			}
			intent.putExtra("com.rallevex.mymedical.intent_record_id", recordId);
			startActivity(intent);
		}
	}

	/**
	 * Deletes attachment files and the patient row, then refreshes the record list in two-pane
	 * mode or finishes the activity.
	 */
	public final void deleteRecord() {
		deleteRecordFiles(getActivity(), recordId);
		if (MyMedicalApplication.isTwoPane) {
			((MainActivity) getActivity()).refreshRecordsList();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Receives the archive result. The archive fragment is removed either way; a null URI shows
	 * archive_failed with the given message, and a real URI is shared through the hosting
	 * ShareActivity with a subject and a text naming the patient.
	 */
	@Override
	public final void onUriChanged(Uri uri, int message) {
		// Remove the archive fragment
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"ShareArchiveFragment");
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
		if (uri == null) {
			MessageDialogFragment messageBox = MessageDialogFragment
					.newInstance(R.string.archive_failed, message);
			messageBox.show(getFragmentManager(), "ArchiveFailedDialogFragment");
		} else {
			Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(
					recordId);
			String patientName = cursor.getString(cursor
					.getColumnIndex("patientTitle"));
			cursor.close();
			String subject = ResourceUtils.getString(R.string.my_medical_archive); 
			String text = ResourceUtils.getResources().getString(
					R.string.archive_with_name_is_attached, patientName);
			((ShareActivity) getActivity()).shareFile(uri, null, subject, text);
		}
	}

	/**
	 * Static, so it can run without this fragment. For each file-rep row of the record with a
	 * non-null filename, the attachment file is deleted before the patient row itself is removed.
	 */
	public static void deleteRecordFiles(Context context, long recordId) {
		LocalStoreDatabase db = LocalStoreDatabase.getInstance();
		Cursor cursor = db.queryFileReps(null, recordId);
		int fileReferenceIndex = cursor
				.getColumnIndex("filename");
		while (cursor.moveToNext()) {
			String fileReference;
			if (!cursor.isNull(fileReferenceIndex)) {
				fileReference = cursor.getString(fileReferenceIndex);
				// Delete file
				File file = FileUtils.getAttachmentFile(context,
						fileReference);
				file.delete();
			}
		}
		cursor.close();
		db.deletePatient(recordId);
	}

}
