/*
 * Passes the template tapped in the dialog's list to the fragment's selection listener when one is
 * set; the tapped position indexes the same adapter the list shows.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;

final class TemplateClickListener implements DialogInterface.OnClickListener {

    final TemplateDialogFragment fragment;
    private final TemplateListAdapter adapter;

    TemplateClickListener(TemplateDialogFragment fragment, TemplateListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TestIdentity selectedItem = (TestIdentity) adapter.getItem(which);
        if (fragment.listener != null)
            fragment.listener.onTestSelected(selectedItem);
    }

}
