package com.rallevex.mymedical;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class TestsSummaryActivity extends PasswordLockActivity {
    @Override
    public final boolean isUnlockedNow() {
        // Besides the base lock check, the tests source itself must be accessible.
        boolean unlocked = super.isUnlockedNow();
        if (unlocked) {
            unlocked = ItemsActivity.isPrivacyEnabled(this, RecordSource.TESTS);
        }
        return unlocked;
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
        // The action bar home button closes this screen.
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
