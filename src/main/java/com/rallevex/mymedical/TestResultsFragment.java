/*
 * Shows the results of one test identity within a record, taken from the "testIdentity" argument,
 * under a header that summarizes each field's range. It listens for test-update broadcasts between
 * onCreate and onDestroy. Its menu opens a graph of the results, and it starts in editing mode
 * when there are no results yet.
 */
package com.rallevex.mymedical;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;

public final class TestResultsFragment extends AttachFileRepFragment {

    /**
     * Registered in onCreate and unregistered in onDestroy; it redraws this list when a broadcast
     * names the same identity.
     */
    private BroadcastReceiver updateReceiver = new TestUpdateReceiver(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty results list goes straight into editing so that a first entry can be made.
        if (!editing && getAdapter().getCount() == 0)
            setEditing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A local broadcast stays within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.rallevex.mymedical.action.updatetests"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public final void addSecondaryMenuItems(Menu menu) {
        super.addSecondaryMenuItems(menu);
        MenuItem viewGraph = menu.add(0, R.id.menu_item_graph, 0, R.string.graph);
        viewGraph.setIcon(R.drawable.ic_graph);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_graph) {
            Intent intent = new Intent(getActivity(), GraphActivity.class);
            // The graph activity receives the same record id and identity as this list.
            intent.putExtra("com.rallevex.mymedical.intent_record_id", getRecordId());
            intent.putExtra("testIdentity", getTestIdentity());
            startActivity(intent);
            // The transition is overridden immediately after startActivity, as the platform
            // requires for it to take effect.
            getActivity().overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.fade_in);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public ItemListAdapter createAdapter() {
        return new TestResultsAdapter(this, getItemType(), getRecordId(), getTestIdentity());
    }

    final TestIdentity getTestIdentity() {
        // The identity is held only in the fragment arguments, under the same key that the graph
        // intent uses.
        return (TestIdentity) getArguments().getParcelable("testIdentity");
    }

    @Override
    public void setupList() {
        // Clearing the adapter lets addHeaderView run below, since older ListView versions refuse
        // a header once an adapter is set.
        setListAdapter(null);

        StringBuilder rangeText = new StringBuilder();
        TestIdentity identity = getTestIdentity();
        int fieldCount = identity.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            Double rangeLow = identity.getRangeLow(i);
            Double rangeHigh = identity.getRangeHigh(i);
            // Fields with neither bound are left out of the header.
            if (rangeLow != null || rangeHigh != null) {
                String label = identity.getFieldName(i);
                // A missing bound shows as the infinity sign, so low 3.5 with no high gives "3.5 -
                // ∞", with numbers formatted for the default locale.
                String low = (rangeLow == null ? String.valueOf('\u221e')
                        : NumberFormat.getNumberInstance().format(rangeLow));
                String high = (rangeHigh == null ? String.valueOf('\u221e')
                        : NumberFormat.getNumberInstance().format(rangeHigh));

                // Entries after the first start with two tabs, and each entry ends with a newline.
                if (rangeText.length() > 0)
                    rangeText.append("\t\t");
                rangeText.append(label).append(": ").append(low).append(" - ").append(high).append("\n");
            }
        }

        // When no field has a range, no header view is added.
        if (rangeText.length() > 0) {
            TextView rangeTextView = new TextView(getActivity());
            rangeTextView.setTextAppearance(getActivity(), R.style.MM_TextAppearanceStandard_SmallLabel);
            rangeTextView.setText(rangeText);
            rangeTextView.setPadding(0, ResourceUtils.getDimensionPixelOffset(R.dimen.default_inset), 0, 0);
            rangeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            getListView().setHeaderDividersEnabled(false);
            getListView().addHeaderView(rangeTextView);
        }

        super.setupList();
    }

    @Override
    public final Spanned getExportText() {
        // The export text comes from RecordTextFormatter for this record and identity.
        return RecordTextFormatter.formatTest(getRecordId(), getTestIdentity());
    }

}
