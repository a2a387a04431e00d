/*
 * Lists test events for a record and adds a context-menu action that turns an event into a test
 * result. The action is offered only for rows that are not added rows. Selecting it asks the
 * TestMoveAdapter built by createAdapter to confirm and move the item. The other overrides point
 * the base class at the test date, location and note columns.
 */
package com.rallevex.mymedical;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * A fragment that lists test events and lets them be made into test results.
 * 
 */
public final class UpcomingTestsFragment extends EventItemFragment {
    
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            View view, 
            ContextMenu.ContextMenuInfo menuInfo) {

        int itemPosition = ((ItemContextMenuInfo) menuInfo).position;
        if (!getAdapter().isAddedRow(itemPosition)) {
            menu.add(
                    65536, 
                    R.id.menu_item_move, 
                    0, 
                    R.string.make_test_result);
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public final ItemListAdapter createAdapter() {
        // super looks up the record's name for the event titles.
        super.createAdapter();
        // The base result is discarded; the adapter used is a TestMoveAdapter, which
        // onContextItemSelected depends on when it casts.
        return new TestMoveAdapter(this, getItemType(), getRecordId());
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_move) {
            int itemPosition = ((ItemContextMenuInfo) item.getMenuInfo())
                    .position;
            ((TestMoveAdapter) getAdapter())
                    .showMoveItemDialog(itemPosition);
            return true;
        }
        // Other menu items go to the base fragment.
        return super.onContextItemSelected(item);
    }

    @Override
    protected final String getDateFieldName() {
        return "testDate";
    }

    @Override
    protected final String getTitle(int position) {
        String testName = ((EventListAdapter) getAdapter()).getEventField(
                position, 
                "testName");
        // With both names known, the title comes from a format resource holding the contact name
        // and test name; otherwise it is the bare test name, or null.
        if (testName != null && this.contactName != null) {
            testName = ResourceUtils.getResources().getString(
                        R.string.event_appointment_patient_test,
                            this.contactName,
                            testName);
        }
        return testName;
    }

    @Override
    protected final String getLocation(int position) {
        return ((EventListAdapter) getAdapter()).getEventField(
                position, 
                "testLocation");
    }

    @Override
    protected final String getDescription(int position) {
        return ((EventListAdapter) getAdapter()).getEventField(
                position, 
                "testNote");
    }

}
