/*
 * Hosts the item list fragment for one record source and narrows the base password lock with a
 * per-source privacy preference.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

public class ItemsActivity extends PasswordLockActivity
{
	/**
	 * Key is "pref_key_privacy_" plus the source index; a missing key reads as false.
	 */
	public static boolean isPrivacyEnabled(Context context, RecordSource itemId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String privacyKey = "pref_key_privacy_" + itemId.getIndex();
		boolean result = prefs.getBoolean(privacyKey, false);
		return result;
	}

	@Override
	public final boolean isLockedNow()
	{
		// Locked only when the base lock holds and privacy is on for the source named by the
		// intent extra; valueOf throws if that extra is null or names no constant.
		boolean isLocked = super.isLockedNow();
		if (isLocked)
		{
			Intent intent = getIntent();
			String itemId = intent.getStringExtra("com.rallevex.mymedical.intent_item_id");
			RecordSource recordSource = RecordSource.valueOf(RecordSource.class, itemId);
			isLocked = isPrivacyEnabled(this, recordSource);
		}
		return isLocked;
	}

	@Override
	public final void openAuthentication() 
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.items_activity);
		
		// On recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null)
		{
			Bundle arguments = getIntent().getExtras();
			// The intent's extras pass unchanged as the fragment's arguments.
			ItemListFragment itemsFragment = ItemListFragment.newInstance(arguments);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.items_layout, itemsFragment, "ItemsFragment");
			trans.commit();
		}
	}
}
