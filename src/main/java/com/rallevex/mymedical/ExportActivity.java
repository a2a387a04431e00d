/*
 * Shows one record's sections as styled text and lets the user share it through a send chooser or
 * choose which sections appear through a filter dialog. refreshExportText builds the text from the
 * sections whose per-source preference is on and sets canExport, which onPrepareOptionsMenu reads
 * to enable or disable the share item. The menu is invalidated after each rebuild so that check
 * runs again. recordId and canExport survive recreation through the saved-state bundle.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that displays the information for a particular record as formatted text which can
 * be shared with other apps.
 *
 */
public class ExportActivity extends PasswordLockActivity {

	/** The {@link TextView} to display the export of the patient's data */
	private TextView exportText;
	/** The identifier for the record to display */
	private long recordId;
	/** Whether there is anything to export */
	private boolean canExport;

	@Override
	public final void openAuthentication() {
		// Overrides the lock hook by closing this activity rather than opening an authentication
		// screen.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export_activity);
		exportText = (TextView) findViewById(R.id.export_text);

		if (savedInstanceState != null) {
			recordId = savedInstanceState.getLong("recordID");
			canExport = savedInstanceState.getBoolean("canExport");
		} else {
			// A missing extra falls back to record id 0.
			recordId = getIntent().getLongExtra("com.rallevex.mymedical.intent_record_id", 0L);
			canExport = false;
		}

		// Must run after exportText is looked up, since refreshExportText writes into it; it also
		// recomputes canExport on both the fresh and the restored path.
		refreshExportText();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("recordID", recordId);
		savedInstanceState.putBoolean("canExport", canExport);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu
			.add(android.view.Menu.CATEGORY_CONTAINER, R.id.menu_item_filter, 0, R.string.filter)
			.setIcon(R.drawable.ic_edit)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(android.view.Menu.CATEGORY_CONTAINER, R.id.menu_item_export, 0, R.string.share)
		    .setIcon(R.drawable.ic_mail)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// canExport reflects the last refreshExportText call, so an empty export keeps the share
		// item disabled.
		menu.findItem(R.id.menu_item_export).setEnabled(canExport);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.menu_item_export) {
			// The cast holds because refreshExportText sets the text with BufferType.SPANNABLE.
			Spannable editorTxt = (Spannable) exportText.getText();
			LocalStoreDatabase db = LocalStoreDatabase.getInstance();
			Cursor cursor = db.queryPatient(recordId);
			String subject = cursor.getString(cursor.getColumnIndex("patientTitle"));
			cursor.close();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			// The patient title becomes the share subject only when the stored value is not null.
			if (subject != null) {
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, (CharSequence) subject);
			}
			if (editorTxt != null) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, editorTxt);
			}
			startActivity(Intent.createChooser(intent, ResourceUtils.getString(R.string.share)));
		} else if (item.getItemId() == R.id.menu_item_filter) {
			ExportFilterDialog dialog = ExportFilterDialog.newInstance();
			dialog.neutralListener = new ExportDialogListener(this);
			dialog.show(getSupportFragmentManager(), "exportFilterFragment");
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** Update the text that will be exported */
	public final void refreshExportText() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		List<RecordSource> exportedVisibleSources = new ArrayList<RecordSource>();
		for (RecordSource rs : RecordSource.values()) {
			// A source is exported unless its flag is false, and a flag never written counts as
			// true; for a source with index 3 the key is pref_key_exported_3.
			if (prefs.getBoolean("pref_key_exported_" + rs.getIndex(), true)) {
				exportedVisibleSources.add(rs);
			}
		}
		RecordSource[] exportedVisibleArr = exportedVisibleSources.toArray(new RecordSource[0]);
		Spanned spanned = RecordTextFormatter.formatSections(recordId, exportedVisibleArr);
		// An empty formatted result turns sharing off, and the view shows an italic placeholder
		// message instead.
		canExport = spanned.length() > 0;

		if (!canExport) {
			String nothingToExport = ResourceUtils.getString(R.string.nothing_to_export);

			SpannableStringBuilder spannableStr= new SpannableStringBuilder(nothingToExport);
			spannableStr.setSpan(new StyleSpan(Typeface.ITALIC), 0,
					nothingToExport.length(), 0);
			spanned = spannableStr;
		}

		exportText.setText(spanned, TextView.BufferType.SPANNABLE);
		// Makes the menu be prepared again so the share item's enabled state matches the new
		// canExport.
		supportInvalidateOptionsMenu();
	}
}
