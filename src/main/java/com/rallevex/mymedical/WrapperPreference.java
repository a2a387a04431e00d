/*
 * Preference that sets itself as its own click listener in every constructor and returns false, so
 * the normal click handling proceeds, including starting any attached intent. When attached to an
 * activity, any intent it carries is set to clear the activities above its target.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class WrapperPreference extends Preference implements
		Preference.OnPreferenceClickListener {

	public WrapperPreference(Context context) {
		super(context);
		setOnPreferenceClickListener(this);
	}

	public WrapperPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceClickListener(this);
	}

	public WrapperPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		Intent intent = this.getIntent();

		// setFlags replaces any flags already on the intent.
		if (intent != null)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the click unconsumed.
		return false;
	}
}
