/*
 * Lists the test identities of one record in groups, and lets the user open a test's items, edit
 * or delete an identity, or import tests from a CSV or TSV file. reloadTests rebuilds the adapter
 * from the database and runs on start and after each change. Edit mode is the adapter's wrench
 * flag, and editLabelResource keeps the action bar button and the menu item labelled to match it.
 * When an edited identity differs from the stored one, onActivityResult maps each field of the new
 * layout to an old field and rewrites the stored values of that identity's tests in one
 * transaction. It then broadcasts the change.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TestsSummaryFragment extends ActionBarListFragment {

    /**
     * Id of the record whose tests are shown; 0 when no saved state, argument or intent extra
     * supplies one.
     */
    long recordId;
    /**
     * Replaced by every reloadTests call and null before the first one; editLabelResource treats
     * null as not editing.
     */
    TestIdentityAdapter adapter;
    /**
     * Exists only after getActionBarView has run, so every label update checks it for null.
     */
    Button editButton;

    /**
     * Receiver to be notified when the items are updated
     */
    private BroadcastReceiver updateReceiver = new TestsUpdateReceiver(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over fragment arguments, which win over the activity's intent, so a
        // recreated fragment keeps its record.
        if (savedInstanceState != null)
            recordId = savedInstanceState.getLong("recordID");
        else if (getArguments() != null)
            recordId = getArguments().getLong("com.rallevex.mymedical.intent_record_id", 0);
        else
            recordId = getActivity().getIntent().getLongExtra("com.rallevex.mymedical.intent_record_id", 0);

        // Passing the list as parent with attach false gives the header its layout params without
        // adding it twice.
        View header = getActivity().getLayoutInflater().inflate(
                R.layout.tests_summary_list_header, getListView(), false);

        // The header has to be added while no adapter is set.
        setListAdapter(null);
        getListView().addHeaderView(header, null, false);
        getListView().setHeaderDividersEnabled(false);

        // The button is found through the activity's view hierarchy, not through the fragment's
        // own view.
        Button view = (Button) getActivity().findViewById(R.id.add_new_test_button);
        view.setOnClickListener(new AddTestClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the two-pane layout sets the subtitle and shows the up affordance here.
        if (MyMedicalApplication.isTwoPane) {
            getSherlockActivity().getSupportActionBar().setSubtitle(R.string.tests);
            getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back first in onActivityCreated.
        outState.putLong("recordID", recordId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is loaded before the receiver is registered, and the receiver listens only
        // between onStart and onStop.
        reloadTests();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.rallevex.mymedical.action.updateitems"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Returns the Done label while the wrench is shown, and the Edit label otherwise, including
     * before any adapter exists.
     */
    final int editLabelResource() {
        boolean showWrench = adapter != null ? adapter.isShowWrench() : false;
        return showWrench ? R.string.done : R.string.edit;
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final View getActionBarView() {
        // Kept in a field so that reloadTests and openTestEditor can change its label later.
        editButton = new Button(getActivity());

        // From Ice Cream Sandwich on, the button takes the action bar menu text style and a
        // transparent background; older versions keep the plain button look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            editButton.setTextAppearance(getActivity(),
                    android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Menu);
            editButton.setBackgroundResource(android.R.color.transparent);
        }

        editButton.setText(editLabelResource());
        editButton.setOnClickListener(new EditButtonClickListener(this));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ImageButton overflowButton = new ImageButton(getActivity());
        overflowButton.setImageResource(R.drawable.abs__ic_menu_moreoverflow_holo_light);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            overflowButton.setBackgroundResource(android.R.color.transparent);

        overflowButton.setOnClickListener(new OverflowClickListener(this));

        layout.addView(editButton);
        layout.addView(overflowButton);

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier creation of the menu from being added again.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        // Edit always shows in the action bar (2), while import stays in the overflow (0).
        menu.add(0, R.id.menu_item_edit, 0, R.string.edit).setShowAsAction(2);
        menu.add(0, R.id.menu_item_import, 0, R.string.import_spreadsheet).setShowAsAction(0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The title is set again on each prepare, which the supportInvalidateOptionsMenu calls
        // trigger.
        menu.findItem(R.id.menu_item_edit).setTitle(editLabelResource());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean output = true;

        switch (item.getItemId()) {
            case R.id.menu_item_import:
                importSpreadsheet();
                break;

            case R.id.menu_item_edit:
                toggleEditMode();
                // Invalidating makes onPrepareOptionsMenu give the edit item its new label.
                getActivity().supportInvalidateOptionsMenu();
                break;

            default:
                // Ids this fragment handles return true; any other id returns super's answer.
                output = super.onOptionsItemSelected(item);
                break;
        }

        return output;
    }

    final void toggleEditMode() {
        // When isLocked is true, the wrench is not toggled here. Authentication starts with
        // request code 0, which onActivityResult passes to super.
        if (PasswordLockActivity.isLocked(getActivity())) {
            Intent intent = new Intent(getActivity(),
                    AuthenticationActivity.class);

            this.startActivityForResult(intent, 0);
        } else
            adapter.setShowWrench(!adapter.isShowWrench());
    }

    /**
     * Builds parallel lists for the adapter: values holds the identities, groups holds each group
     * name where a run of rows starts, and indices holds that start's position in values. For
     * example, kept rows in groups A, A, B give groups [A, B] and indices [0, 2]. A new group
     * entry is added whenever the group differs from the previous kept row's group, so rows of one
     * group must arrive together to be listed once.
     */
    public final void reloadTests() {
        Cursor cursor = LocalStoreDatabase.getInstance()
                .queryTestIdentitiesForRecord(recordId);

        String lastGroupName = null;

        int idIndex = cursor.getColumnIndex(BaseColumns._ID);
        int nameIndex = cursor.getColumnIndex("testName");
        int groupIndex = cursor.getColumnIndex("testGroup");
        int schemaIndex = cursor.getColumnIndex("testSchema");

        List<TestIdentity> values = new ArrayList<TestIdentity>();
        List<String> groups = new ArrayList<String>();
        List<Integer> indices = new ArrayList<Integer>();

        int index = 0;

        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            String testName = cursor.getString(nameIndex);
            String testGroup = cursor.getString(groupIndex);
            String testSchema = cursor.getString(schemaIndex);

            TestIdentity identity = null;

            try {
                JSONArray jsonArray = new JSONArray(testSchema);
                identity = new TestIdentity(testName, testGroup, jsonArray);
            } catch (JSONException exception) {
            }

            if (identity != null) {
                identity.setIdentifier(id);
                values.add(identity);

                if (!testGroup.equals(lastGroupName)) {
                    groups.add(testGroup);
                    indices.add(index);
                }

                // index counts only kept rows, so the positions in indices point into values.
                index++;
                lastGroupName = testGroup;
            }
        }

        cursor.close();

        adapter = new TestIdentityAdapter(getActivity(), values, groups, indices);

        setListAdapter(adapter);
        // Refreshes both edit labels to match the new adapter.
        getActivity().supportInvalidateOptionsMenu();

        if (editButton != null)
            editButton.setText(editLabelResource());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id is cast and used as the adapter index; position would also count the header
        // row added in onActivityCreated.
        TestIdentity identity = (TestIdentity) adapter.getItem((int) id);

        // In edit mode a tap offers Edit and Delete for the identity; otherwise the test's items
        // open directly.
        if (adapter.isShowWrench()) {
            String items[] = new String[]{ResourceUtils.getString(R.string.edit),
                    ResourceUtils.getString(R.string.delete)};

            ChoiceDialogFragment fragment = ChoiceDialogFragment.newInstance(identity.getName(), items);
            fragment.setListener(new IdentityActionListener(this, identity));

            FragmentManager fm = getActivity().getSupportFragmentManager();

            fragment.show(fm, "editIdentityFragment");
        } else
            openTestDetails(identity);
    }

    /**
     * Open the editor for new or an existing test identity.
     *
     * @param identity If <tt>identity</tt> is null, open the editor for a new test identity;
     *                 otherwise open the editor for the existent test identity.
     */
    public final void openTestEditor(TestIdentity identity) {
        // Edit mode is switched off before the editor opens, and both labels are refreshed.
        if (adapter.isShowWrench()) {
            adapter.setShowWrench(false);
            getActivity().supportInvalidateOptionsMenu();

            if (editButton != null)
                editButton.setText(editLabelResource());
        }

        Intent intent = new Intent(getActivity(), TestEditorActivity.class);

        // With no extra the editor creates a new identity; onActivityResult tells the two cases
        // apart by the returned sourceTestIdentity.
        if (identity != null)
            intent.putExtra("sourceTestIdentity", identity);

        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isOK = resultCode == Activity.RESULT_OK;

        // A canceled editor result fails this test, fails the 34198 test, and goes to super.
        if (requestCode == 100 & isOK) {
            TestIdentity oldIdentity = data.getParcelableExtra("sourceTestIdentity");
            TestIdentity identity = data.getParcelableExtra("testIdentity");

            // A returned source identity means an existing identity was edited; otherwise the new
            // identity's items are opened.
            if (oldIdentity != null) {
                long identifier = oldIdentity.getIdentifier();

                // Stored values are rewritten only when the returned identity is not equal to the
                // old one.
                if (!oldIdentity.equals(identity)) {
                    try {
                        // Maps each new field position to the old value position it takes its
                        // value from.
                        SparseIntArray mapping = mapParameterIndices(oldIdentity, identity);

                        LongSparseArray<ContentValues> contentValues = new LongSparseArray<ContentValues>();
                        TestValuesCursor cursor = (TestValuesCursor) LocalStoreDatabase.getInstance()
                                .queryTestsForIdentity(identifier, false);

                        int _idIndex = cursor.getColumnIndex(BaseColumns._ID);

                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(_idIndex);
                            List<String> oldValues = cursor.getTestValues();

                            if (oldValues != null) {
                                int size = oldValues.size();
                                // The length is the larger of the old value count and the new
                                // field count, so old values with no new field are kept at the
                                // tail. For example, old fields X, Y, Z with values a, b, c and
                                // new fields Y, W map 0→1, 1→0 and 2→2, which gives b, a, c.
                                int count = Math.max(size, identity.getFieldCount());
                                List<String> newValues = new ArrayList<String>();

                                for (int counter = 0; counter < count; counter++) {
                                    String newValue = "";
                                    // A position with no mapping gets Integer.MAX_VALUE, which
                                    // fails the size check and stays empty. For example, old X and
                                    // new X, Y give a and then an empty string.
                                    int oldIndex = mapping.get(counter, Integer.MAX_VALUE);

                                    if (oldIndex < size)
                                        newValue = oldValues.get(oldIndex);

                                    newValues.add(newValue);
                                }

                                ContentValues values = TestValuesCursor.fromTestValues(newValues);

                                // A test is queued only when conversion succeeds and its values
                                // actually changed.
                                if (values != null && !newValues.equals(oldValues))
                                    contentValues.put(id, values);
                            }
                        }

                        cursor.close();

                        // The identity row is saved first, and the test values are written only if
                        // that update reports success.
                        JSONArray root = identity.toJson();
                        boolean wasUpdated = LocalStoreDatabase.getInstance().updateTestIdentity(
                                identifier, identity.getName(), identity.getGroup(),
                                root.toString());

                        if (wasUpdated) {
                            // The updates run in one transaction; if one throws,
                            // setTransactionSuccessful is skipped and endTransaction rolls the
                            // batch back.
                            SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();
                            db.beginTransaction();

                            try {
                                int counter = contentValues.size();

                                for (int location = 0; location < counter; location++) {
                                    long id = contentValues.keyAt(location);
                                    ContentValues values = contentValues.valueAt(location);

                                    LocalStoreDatabase.getInstance().
                                            updateRecord(id, RecordSource.TESTS, values);
                                }

                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    } catch (JSONException exception) {
                        // A JSON failure shows a toast, but the list is still reloaded and the
                        // broadcast still sent.
                        ToastHelper.showToast(R.string.cannot_edit_tests);
                    }

                    reloadTests();

                    // The broadcast carries both the old identity and the new one.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(
                            "com.rallevex.mymedical.action.updatetests").putExtra("identity",
                            (Parcelable) oldIdentity).putExtra("testIdentity", (Parcelable) identity));
                }
            } else
                openTestDetails(identity);
        } else if (requestCode == 34198 && resultCode == Activity.RESULT_OK) {
            // Only the first chosen file is imported.
            List<File> files = (List<File>) data
                    .getSerializableExtra(FileChooserActivity.n);

            if (files != null && files.size() > 0) {
                File file = files.get(0);
                SpreadsheetImporter importer = new SpreadsheetImporter(recordId);
                // The extension is compared ignoring case; tsv selects a tab separator, and any
                // other extension selects a comma.
                boolean isTsv = FileUtils.getExtension(file.getPath()).
                        equalsIgnoreCase("tsv");

                char comma = isTsv ? '\t' : ',';
                FileReader reader = null;
                CsvReader cursor = null;

                try {
                    reader = new FileReader(file);
                    cursor = new CsvReader(reader, comma);
                    importer.importRows(cursor);
                } catch (FileNotFoundException e) {
                    ToastHelper.showToast(R.string.cannot_handle_file);
                } catch (IOException e) {
                    ToastHelper.showToast(R.string.cannot_handle_file);
                } finally {
                    // Both readers are closed whether or not the import failed, and an error from
                    // the second close is ignored.
                    FileUtils.closeQuietly(reader);

                    if (cursor != null) {
                        try {
                            cursor.reader.close();
                        } catch (IOException exception) { }
                    }
                }

                // The list is reloaded after a failed import as well.
                reloadTests();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void openTestDetails(TestIdentity identity) {
        // Inside MainActivity the items are shown in place; any other host starts ItemsActivity
        // with the record id, the TESTS source and the identity.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.showTestItems(recordId, identity);
        } else {
            Intent intent = new Intent(getActivity(), ItemsActivity.class);
            intent.putExtra("com.rallevex.mymedical.intent_item_id", RecordSource.TESTS.name());
            intent.putExtra("com.rallevex.mymedical.intent_record_id", recordId);
            intent.putExtra("testIdentity", (Parcelable) identity);

            startActivity(intent);
        }
    }

    /**
     * Ask the user to confirm deleting all tests of an identity.
     */
    static void confirmDeleteIdentity(TestsSummaryFragment fragment, TestIdentity identity) {
        // Static so the confirmation listener can be built from the fragment and the identity
        // alone.
        ConfirmDialogFragment dialog = DestructiveConfirmDialog.newInstance(
                fragment.getResources().getString(R.string.delete_name, identity.getName()),
                fragment.getResources().getString(R.string.confirm_delete_test_name, identity.getName()),
                fragment.getResources().getString(R.string.yes_delete_tests),
                ResourceUtils.getString(R.string.delete),
                ResourceUtils.getString(R.string.cancel));
        dialog.setListener(new DeleteConfirmListener(fragment, identity));
        dialog.show(fragment.getFragmentManager(), "deleteTestsFragment");
    }

    /**
     * Delete all tests of an identity in the record, and the identity itself
     * once no tests reference it anymore.
     */
    static void deleteIdentity(TestsSummaryFragment fragment, TestIdentity identity) {
        // Test ids are collected and the cursor is closed before any delete runs.
        long identifier = identity.getIdentifier();
        Cursor cursor = LocalStoreDatabase.getInstance()
                .queryTestsForRecord(fragment.recordId, identifier, false);

        int idIndex = cursor.getColumnIndex(BaseColumns._ID);
        List<Long> testIds = new ArrayList<Long>(cursor.getCount());

        while (cursor.moveToNext())
            testIds.add(cursor.getLong(idIndex));

        cursor.close();

        for (Long testId : testIds) {
            LocalStoreDatabase.getInstance().deleteRecord(testId, RecordSource.TESTS);
        }

        // This query is not limited to the current record, so the identity row is deleted only
        // when the query returns no tests at all for it.
        Cursor remaining = LocalStoreDatabase.getInstance().queryTestsForIdentity(identifier, true);
        int count = remaining.getCount();
        remaining.close();

        if (count == 0) {
            LocalStoreDatabase.getInstance().deleteTestIdentity(identifier);
        }

        fragment.reloadTests();

        // Unlike the edit broadcast, this one carries only the old identity.
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(new Intent(
                "com.rallevex.mymedical.action.updatetests").putExtra("identity",
                (Parcelable) identity));
    }

    /**
     * Returns a fresh array of field names in field order; mapParameterIndices blanks entries in
     * it.
     */
    private static String[] parameterNames(TestIdentity identity) {
        int count = identity.getFieldCount();
        String[] array = new String[count];

        for (int location = 0; location < count; location++)
            array[location] = identity.getFieldName(location);

        return array;
    }

    /**
     * Builds a map from new field index to old field index in three passes: same-name pairs first,
     * then leftover fields paired in index order, then unmatched old fields appended after the new
     * ones.
     */
    private static SparseIntArray mapParameterIndices(
            TestIdentity oldIdentity, TestIdentity toIdentity) {

        SparseIntArray array = new SparseIntArray();

        String[] newNames = parameterNames(toIdentity);
        String[] oldNames = parameterNames(oldIdentity);

        BitSet unmatchedNew = new BitSet();
        unmatchedNew.flip(0, newNames.length);

        BitSet unmatchedOld = new BitSet();
        unmatchedOld.flip(0, oldNames.length);

        // Match parameters that have the same names
        for (int counter = 0; counter < newNames.length; counter++) {
            String parameter = newNames[counter];

            if (ArrayUtils.contains(oldNames, parameter)) {
                int nextOldIndex = ArrayUtils.indexOf(oldNames, parameter);
                // Blanking the matched name makes a repeated new name match the next old
                // occurrence, so no old field is used twice.
                oldNames[nextOldIndex] = "";

                unmatchedNew.set(counter, false);
                unmatchedOld.set(nextOldIndex, false);

                array.put(counter, nextOldIndex);
            }
        }

        // Pair the remaining parameters in order
        while (!unmatchedNew.isEmpty() && !unmatchedOld.isEmpty()) {
            int nextNewIndex = unmatchedNew.nextSetBit(0);
            int nextOldIndex = unmatchedOld.nextSetBit(0);

            unmatchedNew.set(nextNewIndex, false);
            unmatchedOld.set(nextOldIndex, false);

            array.put(nextNewIndex, nextOldIndex);
        }

        // New fields still left have no old values, so only old fields remain to be added.
        // Add remaining parameters
        while (!unmatchedOld.isEmpty()) {
            // This loop runs only after every new field is mapped, so the keys are 0 to n−1 and
            // size() is the next free position.
            int index = array.size();
            int nextIndex = unmatchedOld.nextSetBit(0);
            unmatchedOld.set(nextIndex, false);

            array.put(index, nextIndex);
        }

        return array;
    }

    /**
     * Ask the user to select a CSV or TSV file, and import its tests to the record.
     */
    final void importSpreadsheet() {
        Intent i = new Intent(getActivity(), FileChooserActivity.class);

        i.putExtra(FileChooserActivity.l, false);
        i.putExtra(FileChooserActivity.j, false);
        i.putExtra(FileChooserActivity.g, false);
        // Case-insensitive filter that accepts only names ending in .csv or .tsv; the result comes
        // back under request code 34198.
        i.putExtra(FileChooserActivity.h, "(?si).*\\.(" + "csv|tsv" + ")$");

        startActivityForResult(i, 34198);
    }
}
