/*
 * Hosts the test editor fragment and, when the done item is tapped, returns the edited test
 * identity to the caller as its result before closing. The screen counts as locked only when the
 * base lock applies and tests are marked private, and it closes instead of asking for
 * authentication.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;

public class TestEditorActivity extends PasswordLockActivity {

	@Override public final boolean isLockedNow() { return super.isLockedNow() && ItemsActivity.isPrivacyEnabled(this, RecordSource.TESTS); }
	@Override public final void openAuthentication() { finish(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_editor_activity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_item_done, Menu.NONE, R.string.done)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked
	        finish();
	        result = true;
	        break;
	    case R.id.menu_item_done:
	    	TestEditorFragment testEditorFragment = (TestEditorFragment)getSupportFragmentManager().findFragmentById(R.id.test_editor_fragment);
	    	// buildIdentity returns a cleaned identity with defaults filled in.
	    	TestIdentity identity = testEditorFragment.buildIdentity();
	    	TestIdentity sourceIdentity = testEditorFragment.getSourceIdentity();
	    	
	    	try {
				Intent data = new Intent();
				
				// Editing keeps the source's identifier and also returns the source under its own
				// key.
				if (sourceIdentity != null) {
					data.putExtra("sourceTestIdentity", sourceIdentity);
					identity.setIdentifier(sourceIdentity.getIdentifier());
				} else {
					// A new test is matched against the database by name, group and JSON fields,
					// and takes the identifier that was found or inserted.
					JSONArray fields = identity.toJson();
					identity.setIdentifier(LocalStoreDatabase.getInstance().findOrInsertTestIdentity(identity.getName(), identity.getGroup(), fields.toString()));
				}
				
				data.putExtra("testIdentity", identity);
				setResult(RESULT_OK, data);
			} catch (JSONException e) {
				setResult(RESULT_CANCELED);
			} finally {
				finish();
			}

	    	result = true;
	    	break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    	
	        break;
	    }
	    
	    return result;
	}
	
}
