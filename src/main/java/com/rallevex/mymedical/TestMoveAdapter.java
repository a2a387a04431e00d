/*
 * Turns a listed event into a stored test result after the user confirms. showMoveItemDialog opens
 * a confirm dialog whose listener calls moveItemToTests with the same list position. That method
 * finds a test identity by the event's test name, or creates one in the other group. It then
 * inserts a test row carrying the event's date and combined note and location. The event is
 * deleted only if every step succeeded; otherwise a toast is shown.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import org.json.JSONException;

/**
 * An event list adapter whose items can be made into test results.
 * 
 */
public final class TestMoveAdapter extends EventListAdapter {

    public TestMoveAdapter(
            Fragment fragment, 
            RecordSource recordSource, 
            long entityId) {

        super(fragment, recordSource, entityId);
    }

    protected final void showMoveItemDialog(int position) {
        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment
                .newInstanceWithMessage(
                        R.string.make_test_result,
                        ResourceUtils.getResources().getString(
                                R.string.prompt_move_item_message,
                                RecordSource.TESTS.getTitle()));
        // The listener holds this position and passes it unchanged to moveItemToTests on
        // confirmation.
        confirmDialog.setListener(new MoveItemConfirmListener(this, position));
        confirmDialog.show(
                fragment.getFragmentManager(), 
                "MoveItemFragment");
    }

    /**
     * Precondition: the position is a real event, not an added row; UpcomingTestsFragment offers
     * the move only for such rows.
     */
    protected final void moveItemToTests(int position) {
        assert isAddedRow(position) == false
                : "item at position " + position + " must not be an inserted "
                        + "item.";

        int cursorPosition = toCursorPosition(position);

        boolean isSuccess = true;

        // convert to a test entry by doing a find or insert on the identifier
        long identityId = -1;
        ContentValues row = getRowValues(
                position, 
                false);
        String testName = getStringField(
                cursorPosition, 
                row, 
                "testName");
        
        Cursor queriedTestIdentities = LocalStoreDatabase.getInstance()
                .queryTestIdentityByName(testName);

        // Takes the first identity with that name; its group and schema are not checked.
        if (queriedTestIdentities.moveToFirst()) {
            identityId = queriedTestIdentities
                    .getLong(queriedTestIdentities.getColumnIndex("_id"));
        } else {

            // insert a new one
            try {
                // A new identity uses the event's name, the other group and the result string as
                // its third constructor argument.
                TestIdentity identity = new TestIdentity(testName, 
                        ResourceUtils.getString(R.string.other),
                        ResourceUtils.getString(R.string.result));

                identityId = LocalStoreDatabase.getInstance()
                        .findOrInsertTestIdentity(
                                identity.getName(), 
                                identity.getGroup(),
                                identity.toJson().toString());
                // A negative id from findOrInsertTestIdentity marks failure and skips the insert
                // below.
                isSuccess = identityId >= 0;
            } catch (JSONException e) {
                isSuccess = false;
            }
        }
        queriedTestIdentities.close();

        if (identityId >= 0) {
            DateValue date = getLongField(
                    cursorPosition, 
                    row, 
                    "testDate");
            String note = getStringField(
                    cursorPosition, 
                    row,
                    "testNote");
            String location = getStringField(
                    cursorPosition, 
                    row,
                    "testLocation");
            // Merges the location into the note. For example, note Fasting with location Lab 2
            // becomes the location label, a colon, a newline, Lab 2, a blank line, then Fasting.
            // With no note, the location alone is used, possibly null.
            if (note != null) {
                if (location != null) {
                    note = ResourceUtils.getString(R.string.location) 
                            + ":\n" 
                            + location 
                            + "\n\n" 
                            + note;
                }
            } else {
                note = location;
            }

            ContentValues data = new ContentValues();
            data.put("identity_id", identityId);
            // Date elements are stored only alongside a date.
            if (date.millis != null) {
                data.put("testDate", date.millis);
                if (date.elements != null)
                    data.put("testDateElements", 
                            date.elements);
            }
            if (note != null) {
                data.put("testNote", note);
            }

            isSuccess = LocalStoreDatabase.getInstance()
                    .insertRecord(RecordSource.TESTS, entityId, data) >= 0;
        }

        // The event row is removed only after the test was stored, so a failure leaves the event
        // in place.
        if (isSuccess) {
            deleteRow(position);
            return;
        }

        ToastHelper.showToast(R.string.cannot_make_test_result);
    }

}
