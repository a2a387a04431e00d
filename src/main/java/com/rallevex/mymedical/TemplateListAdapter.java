package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * An adapter of test identities that shows identities without an identifier
 * in the default typeface and all others in bold.
 * 
 */
public final class TemplateListAdapter extends TestIdentityAdapter {

    public TemplateListAdapter(
            Context context, 
            List<TestIdentity> identityList, 
            List<String> groupList, 
            List<Integer> groupStarts) {
        
        super(context, identityList, groupList, groupStarts);
    }

    @Override
    public final void bindRowView(View view, int position) {
        super.bindRowView(view, position);
        // Only an identifier of exactly -1 gets the default typeface. Any other value, including
        // other negatives, is shown bold.
        TestIdentity identity = (TestIdentity) getItem(position);
        ((TextView) view).setTypeface(
                identity.getIdentifier() == -1 ? Typeface.DEFAULT 
                                               : Typeface.DEFAULT_BOLD);
    }

}
