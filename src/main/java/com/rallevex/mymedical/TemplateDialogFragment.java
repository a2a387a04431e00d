/*
 * Builds a dialog listing test templates in group sections, merging presets read from a bundled
 * property-list resource with identities stored in the local database. Both sources feed one set,
 * which is sorted and cut into group sections for TemplateListAdapter. A tap goes through
 * TemplateClickListener to the listener given by setListener, so a choice is reported only if that
 * listener was set first.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class TemplateDialogFragment extends BaseDialogFragment {

    /**
     * Read by TemplateClickListener; while null, taps are ignored.
     */
    TestSelectionListener listener;

    public final void setListener(TestSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Set<TestIdentity> allTests = loadPresets();

        Cursor cursor = LocalStoreDatabase.getInstance().queryTestIdentities();
        // Column positions are looked up once, before the row loop.
        int identityIdIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("testName");
        int groupIndex = cursor.getColumnIndex("testGroup");
        int schemaIndex = cursor.getColumnIndex("testSchema");
        while (cursor.moveToNext()) {
            String name = cursor.getString(nameIndex);
            String group = cursor.getString(groupIndex);
            String schema = cursor.getString(schemaIndex);
            // Each row's schema text is parsed as a JSON array; a row whose schema fails to parse
            // is skipped.
            try {
                TestIdentity identity = new TestIdentity(name, group, new JSONArray(schema));
                identity.setIdentifier(cursor.getLong(identityIdIndex));
                // A stored identity equal under TestIdentity.equals to one already in the set is
                // not added, since HashSet.add keeps the existing element.
                allTests.add(identity);
            } catch (JSONException e) {
            }
        }
        cursor.close();

        List<TestIdentity> tests = new ArrayList<TestIdentity>(allTests);
        // Sorting uses TestIdentity's natural order before sections are cut.
        Collections.sort(tests);
        List<String> groups = new ArrayList<String>();
        List<Integer> groupSectionStarts = new ArrayList<Integer>();
        String prevKey = null;
        int pos = 0;
        // A section starts wherever the group differs from the previous item's, so groups [A, A,
        // B] give sections [A, B] starting at [0, 2]; a group that reappears after another group
        // opens a second section.
        for (TestIdentity identity : tests) {
            String key = identity.getGroup();
            if (key.equals(prevKey)) {
                key = prevKey;
            } else {
                groups.add(key);
                groupSectionStarts.add(pos);
            }
            prevKey = key;
            pos++;
        }

        TemplateListAdapter adapter = new TemplateListAdapter(
                getActivity(), tests, groups, groupSectionStarts);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.templates);
        builder.setAdapter(adapter, new TemplateClickListener(this, adapter));

        return applyDialogStyle(builder.create());
    }

    /**
     * Reads the bundled presets as an array of dictionaries with testName, testGroup and
     * testSchema entries; on a parse error the stack trace is printed and null is returned.
     */
    private Set<TestIdentity> loadPresets() {
        InputStream jsonReader = ResourceUtils.getResources().openRawResource(R.raw.test_presets);

        com.dd.plist.NSObject value;
        try {
            value = com.dd.plist.PropertyListParser.parse(jsonReader);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            FileUtils.closeQuietly(jsonReader);
        }

        com.dd.plist.NSArray array = (com.dd.plist.NSArray) value;
        Set<TestIdentity> templates = new HashSet<TestIdentity>();
        int count = array.count();
        for (int i = 0; i < count; i++) {
            com.dd.plist.NSDictionary template = (com.dd.plist.NSDictionary) array.objectAtIndex(i);

            com.dd.plist.NSString name = (com.dd.plist.NSString) template.objectForKey("testName");
            com.dd.plist.NSString group = (com.dd.plist.NSString) template.objectForKey("testGroup");
            com.dd.plist.NSArray fields = (com.dd.plist.NSArray) template.objectForKey("testSchema");

            TestIdentity identity = new TestIdentity(name.toString(), group.toString(), fields);
            // Presets get identifier -1, unlike database rows, which take their row id.
            identity.setIdentifier(-1L);
            templates.add(identity);
        }
        return templates;
    }

}
