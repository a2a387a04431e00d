package com.rallevex.mymedical;

/**
 * Confirm callback for moving an item between the current and past medications tables
 *
 */
final class MoveItemListener implements ConfirmListener {

    final MedicationListAdapter owner;

    private final int position;

    /** Constructor. */
    MoveItemListener(final MedicationListAdapter owner, final int position) {
        this.owner = owner;
        this.position = position;
    }

    /**
     * The position is fixed when the dialog opens, and confirming moves that row. Denying leaves
     * both lists unchanged.
     */
    @Override
    public void onConfirm() {
        owner.toggleSelection(position);
    }

    @Override
    public void onDeny() {
        // nothing to do when the move is declined
    }
}
