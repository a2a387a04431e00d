package com.rallevex.mymedical;

/**
 * Manages menu clicks on a test identity.
 *
 */
final class IdentityActionListener implements ChoiceListener {

    final TestsSummaryFragment fragment;
    private final TestIdentity identity;

    IdentityActionListener(
            TestsSummaryFragment fragment, 
            TestIdentity identity) {
        
        this.fragment = fragment;
        this.identity = identity;
    }

    @Override
    public final void onClearSelected() {
        // do nothing
    }

    @Override
    public final void onItemSelected(String item, int position) {
        // Position 0 opens the editor and position 1 asks to delete the identity and its tests. Any
        // other position is ignored.
        if (position == 0) {

            // edit
            fragment.openTestEditor(identity);
        } else if (position == 1) {

            TestsSummaryFragment.confirmDeleteIdentity(fragment, identity);
        }
    }

}
