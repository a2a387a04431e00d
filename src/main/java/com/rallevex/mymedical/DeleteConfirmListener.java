/*
 * Acts on the answer to a delete prompt for one test identity. Denial leaves everything unchanged,
 * and confirmation hands the fragment and identity to the fragment's static delete method.
 */
package com.rallevex.mymedical;

/**
 * Manages confirmations or denials of deletes.
 *
 */
final class DeleteConfirmListener implements ConfirmListener {

    final TestsSummaryFragment fragment;
    private final TestIdentity identity;

    DeleteConfirmListener(
            TestsSummaryFragment fragment,
            TestIdentity identity) {
        this.fragment = fragment;
        this.identity = identity;
    }

    @Override
    public final void onDeny() {
        // do nothing
    }

    @Override
    public final void onConfirm() {
        TestsSummaryFragment.deleteIdentity(fragment, identity);
    }

}
