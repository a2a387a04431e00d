/*
 * Shows the tests summary layout under the password lock of PasswordLockActivity, narrowed so it
 * counts as locked only when tests privacy is also enabled. When authentication is requested, the
 * activity finishes instead of prompting.
 */
package com.rallevex.mymedical;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class TestsSummaryActivity extends PasswordLockActivity {
    @Override
    public final boolean isLockedNow() {
        // Besides the base lock, the privacy preference for tests must be set.
        boolean locked = super.isLockedNow();
        if (locked) {
            locked = ItemsActivity.isPrivacyEnabled(this, RecordSource.TESTS);
        }
        return locked;
    }
    
    @Override
    public final void openAuthentication() {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tests_summary_activity);
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The Home button closes this screen. Every other item goes to the base class handling.
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
