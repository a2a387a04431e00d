/*
 * Binds a sectioned list of test identities: section headers show their title in upper case, and
 * each row shows the identity's name, with a wrench icon on the right while showWrench is on.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class TestIdentityAdapter extends SectionedAdapter {

    private boolean showWrench;

    @SuppressWarnings("unchecked")
    public TestIdentityAdapter(Context context, List<?> itemChildren,
            List<String> sectionTitles, List<Integer> childrenSectionStarts) {
        // The unchecked cast accepts any list, but each item must be a TestIdentity because
        // bindRowView casts it.
        super(context, (List<Object>) itemChildren, sectionTitles, childrenSectionStarts);
    }

    @Override
    public final void bindSectionView(View view, int section) {
        ((TextView) view).setText(getSectionTitle(section).toUpperCase(Locale.getDefault()));
    }

    @Override
    public void bindRowView(View view, int position) {
        TestIdentity testIdentity = (TestIdentity) getItem(position);
        TextView nameView = (TextView) view;

        nameView.setText(testIdentity.getName());

        // 0 means no drawable, which clears an icon left on a recycled row.
        int rightDrawable = (showWrench ? R.drawable.ic_wrench_sm : 0);
        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightDrawable, 0);
    }

    public final boolean isShowWrench() {
        return showWrench;
    }

    public final void setShowWrench(boolean showWrench) {
        // Every visible row is rebound so the icon change shows at once.
        this.showWrench = showWrench;
        notifyDataSetChanged();
    }

}
