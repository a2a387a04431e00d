/*
 * Shows a dialog for the user's name, email, postal code and a contact opt-in, filled from shared
 * preferences when it opens. When the dialog's action runs, perform() checks the email and, for US
 * and Canadian locales, the postal code, and stops with a toast on the first failure. Otherwise it
 * stores the values, closes the dialog, refreshes the summary and sends a registration request
 * built from the stored preferences. The summary reads this preference's own persisted string.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

/**
 * A preference that lets the user enter their name, email address and postal code, and choose whether they may be contacted.
 */
public class RegisterPreference extends ActionDialogPreference {

	public RegisterPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.register_preference);
		setDialogTitle(R.string.register);
	}
	
	@Override
	protected View onCreateDialogView() {
		// Each field starts from its stored preference, with empty text or an unchecked box when
		// nothing is stored yet.
		View view = super.onCreateDialogView();
		EditText email;
		
		((EditText)view.findViewById(R.id.register_name_field)).setText(getSharedPreferences().getString("pref_key_register_name", ""));
		(email = (EditText)view.findViewById(R.id.register_email_field)).setText(getSharedPreferences().getString("pref_key_register_email", ""));
		((EditText)view.findViewById(R.id.register_postal_field)).setText(getSharedPreferences().getString("pref_key_register_postal_code", ""));
		((CheckBox)view.findViewById(R.id.register_contactable_checkbox)).setChecked(getSharedPreferences().getBoolean("pref_key_register_contactable", false));
		
		// hide the registration message once an email address is known
		if (email.getText().length() > 0)
			view.findViewById(R.id.registration_message).setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public final void perform() {
		// Fields are read from the dialog that is currently shown, not from the view built in
		// onCreateDialogView, so this runs while that dialog is open.
		EditText name = (EditText)getDialog().findViewById(R.id.register_name_field);
		EditText email = (EditText)getDialog().findViewById(R.id.register_email_field);
		EditText postal = (EditText)getDialog().findViewById(R.id.register_postal_field);
		CheckBox contactable = (CheckBox)getDialog().findViewById(R.id.register_contactable_checkbox);
		String nameText = name.getText().toString();
		String emailText = email.getText().toString();
		String postalText = postal.getText().toString();
		// The country comes from the default locale as a three-letter ISO code, such as USA or
		// CAN, not from anything the user typed.
		String country = Locale.getDefault().getISO3Country();
		boolean isContactable = contactable.isChecked();
		boolean okToSave = true;
		
		// Make sure the user enters a valid email address
		if (!emailText.matches("(?i)^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$")) {
			ToastHelper.showToast(R.string.enter_valid_email);
			okToSave = false;
			// Selecting the text lets the user retype it straight away.
			email.selectAll();
		}
		
		// US and Canadian postal codes are validated
    	else if (country.equals("USA") || country.equals("CAN"))
    	{
    		// Accepts five digits with an optional four-digit suffix, such as 12345 or 12345-6789,
    		// or a Canadian code like K1A 0B1 with any number of spaces in the middle, and lower
    		// case also passes. Because this branch is an else, the postal code is only checked
    		// once the email is valid.
    		if (!postalText.matches("(?i)(^\\d{5}(-\\d{4})?$)|(^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1} *\\d{1}[A-Z]{1}\\d{1}$)")) {
	    		ToastHelper.showToast(R.string.enter_valid_postal);
    			okToSave = false;
    			postal.selectAll();
    		}
    	}
    	
    	// Nothing is saved or sent while either check failed, and the dialog stays open.
    	if (!okToSave)
    		return;
    	
        // move the provided information into the preferences
        getEditor()
        	.putString("pref_key_register_name", nameText)
        	.putString("pref_key_register_email", emailText)
        	.putString("pref_key_register_postal_code", postalText)
        	.putBoolean("pref_key_register_contactable", isContactable)
        	.commit();
        
        // kill the dialog
        getDialog().dismiss();
        
        // update the registration display!
        this.updateSummary();
        
        // The flag is committed before the request starts, so it is already set when the request
        // runs.
        getEditor().putBoolean("pref_key_registration_needs_update", true).commit();
        
        // initialize the parameters for the registration request
        RegisterRequest register = new RegisterRequest(new RegistrationCallback(this));
        ContentValues data = new ContentValues();
        
        // fill out the parameters
		SharedPreferences prefs = getSharedPreferences();
    	// Values are read back from the preferences just committed, so they match the typed text.
    	// The password comes from a separate preference and is empty when none is stored.
    	data.put("full_name", prefs.getString("pref_key_register_name", ""));
    	data.put("email", prefs.getString("pref_key_register_email", ""));
    	data.put("zip", prefs.getString("pref_key_register_postal_code", ""));
    	data.put("password", prefs.getString("pref_key_password", ""));
    	// The request receives the opt-in as the string 1 or 0.
    	data.put("contactable", prefs.getBoolean("pref_key_register_contactable", false) ? "1" : "0");
    	
        register.execute(data);

	}
	
	@Override
	public final void updateSummary() {
		// The summary uses the value persisted under this preference's own key, and an empty value
		// leaves the summary null.
		String name = getPersistedString("");
		String summary = null;
		
		if (name.length() > 0)
			summary = ResourceUtils.getResources().getString(R.string.registered_to_name, name);
		
		setSummary(summary);
		super.updateSummary();
	}
}
