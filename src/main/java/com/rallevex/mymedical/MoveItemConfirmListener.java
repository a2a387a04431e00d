package com.rallevex.mymedical;

/**
 * Handles confirmation or denial of moving an event to tests.
 * 
 */
final class MoveItemConfirmListener implements ConfirmListener {

    /**
     * The position is captured when the dialog opens and used unchanged on confirm.
     */
    private final int position;
    final TestMoveAdapter owner;

    MoveItemConfirmListener(TestMoveAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onDeny() {
        // do nothing
    }

    /**
     * Confirm that the event should be moved to tests.
     */
    @Override
    public final void onConfirm() {
        owner.moveItemToTests(position);
    }

}
