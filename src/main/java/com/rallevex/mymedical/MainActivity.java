/*
 * Hosts the records screens and routes archive work. Intents choose import, share, send or
 * receive. An archive's records are counted, the user picks a target record or a restore mode in a
 * choice dialog, and startRestore runs the restore on a thread that reports back through
 * showRestoreResult. onCreate decides two-pane mode from the inflated layout and stores it in the
 * static MyMedicalApplication.isTwoPane, which locking, Home handling and result refresh read
 * later. Share and send each add a headless ArchiveAttachmentFragment, and onUriChanged reads that
 * fragment's tag to pick a share intent or device discovery.
 */
package com.rallevex.mymedical;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.util.List;

public class MainActivity extends PasswordLockActivity implements
	ReceiveListener, SendListener, UriCallback, FragmentAttachListener {

	@Override
	public final boolean isLockedNow() {
		if (MyMedicalApplication.isTwoPane) {
			return super.isLockedNow();
		} else {
			return false;
		}
	}
	
	@Override
	public final void openAuthentication() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment = fragmentManager.findFragmentByTag("SummaryFragment");
		if (fragment instanceof RecordSummaryFragment) {
			((RecordSummaryFragment) fragment).openLastSelectedItem();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults are applied only on a fresh start, not when the activity is recreated with
		// saved state.
		if (savedInstanceState == null) {
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		}
		
		super.onCreate(savedInstanceState);
		com.a.a.d.a(this);
		setContentView(R.layout.main_activity);
		
		// Must come after setContentView, because it tests whether the inflated layout has the
		// summary container; only the two-pane layout has it.
		MyMedicalApplication.isTwoPane =
			findViewById(R.id.record_summary_fragment_container) != null;
				
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// The intent is handled only on a fresh start, so recreating the activity (for example on
		// rotation) does not replay an import or share action.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		handleIntent(intent);
		// Clears the stored intent so that a later getIntent call returns null instead of the
		// action that was just handled.
		setIntent(null);
	}
	
	/**
	 * Named actions are checked first and each returns. Without a matching action, a data URI is
	 * treated as an archive to import. An intent with neither does nothing.
	 */
	private void handleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.rallevex.mymedical.intent.action.UNARCHIVE")) {
					unarchive();
					return;
				} else if (action.equals("com.rallevex.mymedical.intent.action.ARCHIVE")) {
					showArchiveFragment("ShareArchiveFragment");
					return;
				} else if (action.equals("com.rallevex.mymedical.intent.action.DNSSEND")) {
					showArchiveFragment("SendArchiveFragment");
					return;
				} else if (action.equals("com.rallevex.mymedical.intent.action.DNSRECEIVE")) {
					// Without external cache storage there is nowhere to put the received archive,
					// so the transfer is refused with a toast.
					final File cacheDir = getExternalCacheDir();
					if (cacheDir == null) {
						ToastHelper.showToast(R.string.transfer_could_not_be_started);
						return;
					}
					final File file = new File(cacheDir, "received.mymedicalarchive");
					final Uri uri = Uri.fromFile(file);
					final FileSenderFragment fragment = FileSenderFragment.newInstance(uri);
					final FragmentManager fragmentManager = getSupportFragmentManager();
					// commitAllowingStateLoss lets this run from onNewIntent even after instance
					// state has been saved.
					fragmentManager.beginTransaction().add(fragment, "DNSReceiveFragment")
						.commitAllowingStateLoss();
					return;
				}
			}

			final Uri uri = intent.getData();
			if (uri != null) {
				final String scheme = uri.getScheme();
				// A null last segment becomes an empty string so the endsWith checks below cannot
				// throw.
				final String lastPathSegment = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
				
				// A URI with no scheme or a content URI is accepted whatever its name; any other
				// scheme needs a .mya or .mymedicalarchive ending, otherwise only a toast is
				// shown.
				if (scheme == null
					|| scheme.equals(ContentResolver.SCHEME_CONTENT) 
					|| lastPathSegment.endsWith(".mya")
					|| lastPathSegment.endsWith(".mymedicalarchive")) {
					restoreArchive(uri, true);
					return;
				}
				
				ToastHelper.showToast(R.string.cannot_handle_file);
			}
		}
	}

	private void unarchive() {
		final Intent intent = new Intent(this, FileChooserActivity.class);
		intent.putExtra(FileChooserActivity.l, false);
		intent.putExtra(FileChooserActivity.j, false);
		intent.putExtra(FileChooserActivity.g, false);
		intent.putExtra(FileChooserActivity.h, "(?si).*\\.(mya|mymedicalarchive)$");
		// Request code 95 is the one onActivityResult matches to pick up the chosen file.
		startActivityForResult(intent, 95);
	}
	
	static void openArchive(final MainActivity activity, final Uri uri) {
		activity.restoreArchive(uri, true);
	}
	
	/**
	 * If chooseRecord is true and the archive holds exactly one record, the user picks a target:
	 * titles[0] adds a new record and titles[k] merges into ids[k-1]. With two stored patients,
	 * ids has 2 entries and titles has 3. In every other case the user picks a restore mode
	 * (merge, add, replace or cancel) that applies to all records. A count of zero or less stops
	 * with an "archive empty" dialog.
	 */
	private void restoreArchive(final Uri uri, final boolean chooseRecord) {
		final ArchiveImporter i = new ArchiveImporter(this);
		final int count = i.countRecords(uri);
		if (count <= 0) {
			MessageDialogFragment.newInstance(R.string.archive_restore_failed_title,
				R.string.archive_empty).show(getSupportFragmentManager(), "RestoreArchiveFragment");
			return;
		}
		
		final LocalStoreDatabase database = LocalStoreDatabase.getInstance();
		Cursor c = database.queryPatients();
		final int idIndex = c.getColumnIndex("_id");
		final int titleIndex = c.getColumnIndex("patientTitle");
		final long[] ids = new long[c.getCount()];
		String[] titles = new String[c.getCount() + 1];
		titles[0] = getResources().getString(R.string.add_new_record);
		while (c.moveToNext()) {
			// The cursor position is zero-based, so it indexes ids directly and titles one slot
			// later, after the "add new" entry.
			final int position = c.getPosition();
			ids[position] = c.getLong(idIndex);
			final String title = c.getString(titleIndex);
			titles[position + 1] =
				getResources().getString(R.string.merge_with_name, title);
		}
		c.close();
		
		final String message;
		if (count == 1) {
			message = getResources().getString(R.string.one_record_received);
		} else {
			message = getResources().getString(R.string.x_records_received, count);
		}
		
		if (count == 1 && chooseRecord) {
			final ChoiceDialogFragment dialog =
				ChoiceDialogFragment.newInstance(message, titles);
			dialog.show(getSupportFragmentManager(), "RestoreArchiveFragment");
			dialog.setListener(new RestoreRecordChoiceListener(this, uri, ids));
		} else {
			// The per-record titles are replaced here, but ids is still passed on, so the listener
			// keeps the existing record IDs.
			titles = new String[] { 
				ResourceUtils.getString(R.string.merge_with_existing),
				ResourceUtils.getString(R.string.add_to_existing),
				ResourceUtils.getString(R.string.replace_existing),
				ResourceUtils.getString(R.string.cancel) };
			final ChoiceDialogFragment dialog =
				ChoiceDialogFragment.newInstance(message, titles);
			dialog.show(getSupportFragmentManager(), "RestoreArchiveFragment");
			dialog.setListener(new RestoreModeChoiceListener(this, uri, ids));
		}
	}
	
	/*
	 * Shows a progress dialog and restores the archive on a background thread.
	 */
	static void startRestore(final MainActivity activity, final Uri uri, final long[] recordIDs,
			final int choice) {
		final ProgressDialogFragment progress =
			ProgressDialogFragment.newInstance(R.string.restoring_archive);
		progress.show(activity.getSupportFragmentManager(), "ProgressDialogFragment");
		// The restore runs off the UI thread; RestoreArchiveTask receives the progress dialog.
		new Thread(new RestoreArchiveTask(activity, choice, recordIDs, uri, progress)).start();
	}
	
	/*
	 * A null array of restored IDs means the restore failed with the given error.
	 */
	static void showRestoreResult(final MainActivity activity, final long[] restoredIDs,
			final int errorId) {
		if (restoredIDs == null) {
			MessageDialogFragment.newInstance(R.string.archive_restore_failed_title, errorId)
				.show(activity.getSupportFragmentManager(), "RestoreFailedDialogFragment");
		} else {
			final String message = restoredIDs.length == 1
				? activity.getResources().getString(R.string.one_record_restored)
				: activity.getResources().getString(R.string.x_records_restored, restoredIDs.length);
			MessageDialogFragment.newInstance(
				activity.getResources().getString(R.string.archive_restored), message)
				.show(activity.getSupportFragmentManager(), "RestoreSucceededDialogFragment");
			// After a successful restore, a local broadcast tells other screens that stored
			// content changed; no broadcast is sent on failure.
			android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.rallevex.mymedical.action.contentchange"));
		}
	}
	
	/**
	 * Collects every stored patient ID, so a share or send always covers all records. The tag
	 * given here is what onUriChanged later uses to tell a send from a share.
	 */
	private void showArchiveFragment(final String tag) {
		final LocalStoreDatabase database = LocalStoreDatabase.getInstance();
		final Cursor c = database.queryPatients();
		final long[] recordIDs = new long[c.getCount()];
		int i = 0;
		final int idIndex = c.getColumnIndex("_id");
		while (c.moveToNext()) {
			recordIDs[i] = c.getLong(idIndex);
			++i;
		}
		c.close();
		final ArchiveAttachmentFragment fragment = ArchiveAttachmentFragment.newInstance(recordIDs);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the first chosen file is used. Opening it is posted to a Handler, so it runs after
		// this result callback has returned.
		if (requestCode == 95 && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			final List<File> files =
				(List<File>) data.getSerializableExtra(FileChooserActivity.n);
			if (files != null && files.size() > 0) {
				final File file = files.get(0);
				Handler handler = new Handler();
				handler.post(new OpenFileRunnable(this, file));
			}
		} else if (MyMedicalApplication.isTwoPane
				&& resultCode == 553) {
			Handler handler = new Handler();
			handler.post(new RefreshRunnable(this));
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onFileReceived(Uri uri, int errorId) {
		// Received archives pass chooseRecord as false, so they always get the restore-mode
		// dialog, even with a single record.
		if (uri != null) {
			restoreArchive(uri, false);
		} else {
			// A cancelled transfer gets only a toast; any other error gets a failure dialog.
			if (errorId == R.string.transfer_canceled) {
				ToastHelper.showToast(errorId);
			} else {
				final DialogFragment dialog =
					MessageDialogFragment.newInstance(R.string.transfer_failed, errorId);
				dialog.show(getSupportFragmentManager(), "ReceiveFailedDialog");
			}
		}
	}

	@Override
	public final void onFileSent(Uri uri, int errorId) {
		// Mirrors onFileReceived: a non-null URI means the send succeeded, a cancel gets a toast,
		// and other errors get a dialog.
		if (uri != null) {
			ToastHelper.showToast(R.string.send_succeeded);
		} else {
			if (errorId == R.string.transfer_canceled) {
				ToastHelper.showToast(errorId);
			} else {
				final DialogFragment dialog =
					MessageDialogFragment.newInstance(R.string.transfer_failed, errorId);
				dialog.show(getSupportFragmentManager(), "SendFailedDialog");
			}
		}
	}
	
	@Override
	public final void onUriChanged(final Uri uri, final int errorId) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("SendArchiveFragment");
		if (fragment == null) {
			fragment = fragmentManager.findFragmentByTag("ShareArchiveFragment");
		} else {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
		if (fragment != null && uri != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
			if ("SendArchiveFragment".equals(fragment.getTag())) {
				Fragment deviceFragment = DeviceDiscoveryFragment.newInstance(uri);
				fragmentManager.beginTransaction().add(deviceFragment, "DNSSendFragment")
					.commitAllowingStateLoss();
			} else {
				final ArchiveAttachmentFragment archiveFragment = (ArchiveAttachmentFragment) fragment;
				final long[] recordIDs = archiveFragment.getRecordIds();
				final String message;
				// For one record the message names that patient; for more it gives the count. With
				// 3 IDs it uses the quantity string with 3.
				if (recordIDs.length == 1) {
					final LocalStoreDatabase database = LocalStoreDatabase.getInstance();
					final Cursor cursor = database.queryPatient(recordIDs[0]);
					final int index = cursor.getColumnIndex("patientTitle");
					final String patientTitle = cursor.getString(index);
					cursor.close();

					message = ResourceUtils.getResources().getString(R.string.archive_with_name_is_attached,
							patientTitle);
				} else {
					message = ResourceUtils.getResources()
							.getString(R.string.archive_with_quantity_is_attached,
									recordIDs.length);
				}
				shareFile(uri, null, ResourceUtils.getString(R.string.my_medical_archive),
						message);
			}
		} else {
			final DialogFragment dialog =
				MessageDialogFragment.newInstance(R.string.archive_failed, errorId);
			dialog.show(getSupportFragmentManager(), "ArchiveFailedDialogFragment");
		}
	}
	
	public final void refreshRecordsList() {
		// Assumes a RecordsListFragment is present with the records_list ID; the cast and the call
		// fail if it is not.
		final RecordsListFragment fragment = (RecordsListFragment)
			getSupportFragmentManager().findFragmentById(R.id.records_list);
		fragment.openFirstRecord();
	}
	
	public final void showRecordSummary(final long recordID) {
		final Bundle args = new Bundle();
		args.putLong("com.rallevex.mymedical.intent_record_id", recordID);
		final Fragment fragment = new RecordSummaryFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The slide animation is used only when a summary is already showing, so the first summary
		// appears without it.
		if (getSupportFragmentManager().findFragmentByTag("SummaryFragment") != null) {
			transaction.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		}
		transaction.replace(R.id.record_summary_fragment_container, fragment, "SummaryFragment");
		transaction.commit();
		
		// A non-zero weight means the records pane is taking space, so it is collapsed once a
		// summary is open.
		if (isRecordsPaneWeighted()) {
			hideRecordsList();
		}
	}
	
	public final void showItems(final long recordId, final RecordSource source) {
		final Bundle args = new Bundle();
		args.putLong("com.rallevex.mymedical.intent_record_id", recordId);
		
		// Tests replace the summary pane itself and go on the back stack, which is what the
		// two-pane Home button pops. Every other source goes into the items pane without a
		// back-stack entry.
		if (source == RecordSource.TESTS) {
			final TestsSummaryFragment fragment = new TestsSummaryFragment();
			fragment.setArguments(args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.record_summary_fragment_container, fragment, "SummaryFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			final Fragment fragment;
			if (source == RecordSource.DOCUMENTS_PHOTOS) {
				fragment = FileRepsFragment.newInstance(args);
			} else {
				// The source's enum name is passed as the item ID string that ItemListFragment
				// receives.
				args.putString("com.rallevex.mymedical.intent_item_id", source.name());
				fragment = ItemListFragment.newInstance(args);
			}
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.items_fragment_container, fragment, "ItemsFragment");
			transaction.commit();
		}
	}
	
	public final void showTestItems(final long recordId, final TestIdentity identity) {
		final Bundle args = new Bundle();
		args.putLong("com.rallevex.mymedical.intent_record_id", recordId);
		// Same items-pane fragment as showItems for tests, plus the parcelled test identity that
		// narrows the list.
		args.putString("com.rallevex.mymedical.intent_item_id", RecordSource.TESTS.name());
		args.putParcelable("testIdentity", identity);
		
		final Fragment fragment = ItemListFragment.newInstance(args);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.items_fragment_container, fragment,
				"ItemsFragment").commit();
	}
	
	/**
	 * Puts the authentication fragment in the items pane under the ItemsFragment tag; attach later
	 * reads recordID and sourceName back from these arguments.
	 */
	public final void showAuthentication(final long recordID, final RecordSource source) {
		final Fragment fragment = new AuthenticationFragment();
		final Bundle args = new Bundle();
		args.putLong("recordID", recordID);
		args.putString("sourceName", source.name());
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.items_fragment_container, fragment, "ItemsFragment");
		transaction.commit();
	}

	@Override public final void attach(final AuthenticationFragment fragment) {
		final Bundle args = fragment.getArguments();
		final long recordID = args.getLong("recordID");
		final RecordSource source =
			RecordSource.valueOf(RecordSource.class, args.getString("sourceName"));
		// For sources other than tests, showItems replaces the items pane and so replaces this
		// fragment. Tests go to the summary pane instead, so the authentication fragment has to be
		// removed explicitly.
		showItems(recordID, source);
		if (source.equals(RecordSource.TESTS)) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
	}
	
	/**
	 * Acts only if the items pane currently holds an AuthenticationFragment; otherwise it does
	 * nothing.
	 */
	static void attachAuthenticationFragment(final MainActivity activity) {
		final Fragment fragment =
			activity.getSupportFragmentManager().findFragmentByTag("ItemsFragment");
		if (fragment instanceof AuthenticationFragment) {
			activity.attach((AuthenticationFragment) fragment);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// In two-pane mode, Home pops a back-stack entry if one exists. With an empty stack, or in
		// single-pane mode, the inherited handling decides.
		if (MyMedicalApplication.isTwoPane && item.getItemId() == android.R.id.home) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				handled = true;
			}
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private boolean isRecordsPaneWeighted() {
		final View container = findViewById(R.id.records_list_fragment_container);
		// Assumes the records container sits in a LinearLayout; a weight of 0 means the pane is
		// collapsed.
		return ((LinearLayout.LayoutParams) container.getLayoutParams()).weight != 0;
	}
	
	public final void hideRecordsList() {
		// Reuses the button handler with a null view, which works because that handler never reads
		// its argument.
		if (isRecordsPaneWeighted()) {
            onRecordsButtonPress(null);
		}
	}
	
	public void onRecordsButtonPress(final View v) {
		// The pane change is left to TabletPaneAnimation running on the master container.
		final LinearLayout container = (LinearLayout) findViewById(R.id.master_container);
		final TabletPaneAnimation anim = new TabletPaneAnimation(container);
		container.startAnimation(anim);
	}
	
	public void onSettingsButtonPress(final View v) {
		// Like refreshRecordsList, this assumes the records_list fragment exists; Settings and
		// Help are both delegated to it.
		final RecordsListFragment recordsListFragment = (RecordsListFragment)
				getSupportFragmentManager().findFragmentById(R.id.records_list);
		recordsListFragment.requestSettings();
	}
	
	public void onHelpButtonPress(final View v) {
		final RecordsListFragment recordsListFragment = (RecordsListFragment)
			getSupportFragmentManager().findFragmentById(R.id.records_list);
		recordsListFragment.openHelp();
	}
}
