/*
 * Adapts the current or past medication list and moves entries between the two by flipping the
 * isCurrent flag rather than copying rows. A confirmed move dialog calls toggleSelection. An
 * unsaved row has its id kept in selectedItemId before saving, and insertItem gives the row with
 * that _ID the reversed flag. A saved row is queued in selectedItemIds and removed from the view,
 * and deleteItem then updates its flag instead of deleting the record. saveChanges clears both
 * marks afterwards.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for current and past medications
 *
 */
public final class MedicationListAdapter extends MediaListAdapter {

    /** Id of a new row that is saved into the other medication list. */
    private long selectedItemId;

    /** Ids of saved rows that are moved to the other medication list. */
    private List selectedItemIds;

    /**
     * Constructor.
     *
     * @param fragment the fragment
     * @param table the record source
     * @param parentId the parent primary key value
     */
    public MedicationListAdapter(final Fragment fragment, final RecordSource table,
            final long parentId) {
        super(fragment, table, parentId);

        // Starts with no marked rows, so deleteItem and insertItem can read the selection from the
        // first call.
        resetSelection();
    }

    @Override
    final FieldValueProvider createFieldDescriptors() {
        return new DrugNameColumnSource(fragment.getActivity(), table);
    }

    private boolean isShowingCurrent() {
        return table == RecordSource.CURRENT_MEDICATIONS;
    }

    protected final int applyChanges() {
        // Returns a string resource id, not text. It serves as both the menu label and the dialog
        // title, chosen by which list is shown.
        return isShowingCurrent() ? R.string.make_past : R.string.make_current;
    }

    private void resetSelection() {
        selectedItemId = 0;
        selectedItemIds = new ArrayList();
    }

    @Override
    public void saveChanges() {
        super.saveChanges();

        // Clears the marks only after the superclass save, so inserts and deletes made during the
        // save still see them.
        resetSelection();
    }

    @Override
    public boolean deleteItem(final long id) {
        boolean deleted = true;

        // Ids queued by toggleSelection are moved, not deleted: the record stays and its isCurrent
        // flag is written as the opposite of the shown list. Each queued id is consumed once.
        if (selectedItemIds.contains(id)) {
            selectedItemIds.remove(id);

            final ContentValues values = new ContentValues();
            values.put("isCurrent", !isShowingCurrent()); // reversed
            LocalStoreDatabase.getInstance().updateRecord(id, table, values);
        }
        else {
            deleted = super.deleteItem(id);
        }

        return deleted;
    }

    @Override
    public long insertItem(final ContentValues values) {
        // Example: on the current list with selectedItemId 7, values with _ID 7 get isCurrent
        // false, and any other _ID gets true.
        final boolean isCurrent = values.getAsLong(BaseColumns._ID) == selectedItemId ?
                !isShowingCurrent() : isShowingCurrent();
        values.put("isCurrent", isCurrent);

        return super.insertItem(values);
    }

    protected final void showMoveDialog(final int position) {
        // Names the list the item would land in, for use in the prompt text.
        final String targetTableName = isShowingCurrent() ? RecordSource.PAST_MEDICATIONS.getTitle()
                : RecordSource.CURRENT_MEDICATIONS.getTitle();
        final Resources r = ResourceUtils.getResources();
        final String message = r.getString(R.string.prompt_move_item_message, targetTableName);

        final ConfirmDialogFragment dialog =
                ConfirmDialogFragment.newInstanceWithMessage(applyChanges(), message);
        // The listener keeps only the position, so the move acts on whatever row sits there when
        // the user confirms.
        dialog.setListener(new MoveItemListener(this, position));
        dialog.show(fragment.getFragmentManager(), "MoveItemFragment");
    }

    protected final void toggleSelection(final int position) {
        final long rowId = getItemId(position);

        // Rows not yet saved have no record to update, so they are saved with the reversed flag.
        // Saved rows are queued and removed from the view instead.
        if (isAddedRow(position)) {
            selectedItemId = rowId;
            saveChanges();
            notifyDataSetChanged();
        }
        else {
            selectedItemIds.add(rowId);
            deleteRow(position);
        }
    }

    @Override
    protected final Bundle getQuickFillArgs(final int rowOffset, final int column) {
        if (column == 0) {
            // The cast holds because createFieldDescriptors builds a DrugNameColumnSource. Its
            // bundle records how many superclass options come before the drug names.
            return ((DrugNameColumnSource) fieldDescriptors).getListBundle(rowOffset, column);
        }
        else {
            return super.getQuickFillArgs(rowOffset, column);
        }
    }
}
