/*
 * Lists prescription refill rows and flags those whose refill date falls within the next fourteen
 * days. Outside edit mode, bindRow swaps the refill column's button image for a warning icon; in
 * edit mode it restores the saved original image. Tapping that column's button or text outside
 * edit mode shows a message dialog for an approaching refill.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for prescription refill dates
 *
 */
public final class RefillDateAdapter extends EventListAdapter {

    /**
     * Holds the original button image, captured from the first row bound, so edit mode can put it
     * back.
     */
    private Drawable normalDrawable;

    /**
     * Constructor.
     *
     * @param fragment the fragment
     * @param table the record source
     * @param parentId the parent primary key value
     */
    public RefillDateAdapter(final Fragment fragment, final RecordSource table, final long parentId) {
        super(fragment, table, parentId);
    }

    @Override
    final FieldValueProvider createFieldDescriptors() {
        return new DrugNameColumnSource(fragment.getActivity(), table);
    }

    private int findRefillDateColumn(final int rowOffset) {
        // Stays -1 when no field is named refillDate.
        int column = -1;
        final int count = fieldDescriptors.getFieldCount(rowOffset);

        for (int i = 0; i < count; i++) {
            if (fieldDescriptors.getName(rowOffset, i).equals("refillDate")) {
                column = i;
                break;
            }
        }

        return column;
    }

    @Override
    public void bindRow(final int rowOffset, final ItemView itemView) {
        super.bindRow(rowOffset, itemView);

        final int column = findRefillDateColumn(rowOffset);
        final ImageView imageView = itemView.getRowButton(column);

        if (normalDrawable == null) {
            normalDrawable = imageView.getDrawable();
        }

        // Outside edit mode, rows not near their refill keep whatever image the button already
        // has.
        if (!editMode) {
            final boolean warnRefill = isRefillApproaching(rowOffset);

            if (warnRefill) {
                imageView.setImageResource(R.drawable.ic_warning);
                itemView.setButtonVisible(column, true);
            }
        }
        else {
            imageView.setImageDrawable(normalDrawable);
        }
    }

    private boolean isRefillApproaching(final int rowOffset) {
        boolean approaching = false;

        final ContentValues values = getRowValues(rowOffset, false);
        final int position = toCursorPosition(rowOffset);
        // Reads refillDate from the row values at this cursor position. Only a set millis value
        // that also passes isPartial is considered.
        final DateValue refillDate = getLongField(position, values, "refillDate");

        if (refillDate.millis != null && refillDate.isPartial()) {
            // Example: a refill three days ahead gives a diff of 259,200,000 ms, inside the window
            // of 1,209,600,000 ms (14 × 86,400,000). A past date gives a negative diff and no
            // warning.
            final long diff = refillDate.millis - System.currentTimeMillis();
            // within the next two weeks
            approaching = diff > 0 && diff < 1209600000L;
        }

        return approaching;
    }

    private void showRefillWarning(final ItemView itemView, final int rowOffset) {
        if (isRefillApproaching(rowOffset)) {
            final TextView descriptionView = itemView.getValueView(0);
            // The dialog reuses the text shown in the row's first value view.
            final String description = descriptionView.getText().toString();
            final String refillDateApproachingText =
                    ResourceUtils.getString(R.string.refill_date_approaching);
            final MessageDialogFragment dialog =
                    MessageDialogFragment.newInstance(description, refillDateApproachingText);
            dialog.show(fragment.getFragmentManager(), "refillDateDialogFragment");
        }
    }

    @Override
    public void onButtonClick(final int column, final ImageButton button,
            final ItemView itemView) {
        final int rowOffset = itemView.getId();

        // In view mode, the refill column's button shows the warning instead of the default
        // action. Other columns, and edit mode, go to the superclass.
        if (!editMode && findRefillDateColumn(rowOffset) == column) {
            showRefillWarning(itemView, rowOffset);
        }
        else {
            super.onButtonClick(column, button, itemView);
        }
    }

    @Override
    public void onTextClick(final int column, final TextView textView,
            final ItemView itemView) {
        final int rowOffset = itemView.getId();

        if (!editMode && findRefillDateColumn(rowOffset) == column) {
            showRefillWarning(itemView, rowOffset);
        }

        // Unlike the button case, the default text handling still runs after any warning.
        super.onTextClick(column, textView, itemView);
    }

    @Override
    protected Bundle getQuickFillArgs(final int rowOffset, final int column) {
        if (column == 0) {
            // Uses the same quick-fill rule as MedicationListAdapter; the cast holds because
            // createFieldDescriptors builds a DrugNameColumnSource.
            return ((DrugNameColumnSource) fieldDescriptors).getListBundle(rowOffset, column);
        }
        else {
            return super.getQuickFillArgs(rowOffset, column);
        }
    }
}
