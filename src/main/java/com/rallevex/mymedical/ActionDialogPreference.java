package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference whose positive button runs perform() and leaves the dialog open, so that
 * input that is not accepted can be corrected. The subclass dismisses the dialog itself.
 */
public abstract class ActionDialogPreference extends DialogPreference {

	public ActionDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
			.setOnClickListener(new ClickForwarder(this));
	}

	/**
	 * The positive button's action.
	 */
	public abstract void perform();

	/**
	 * Subclasses set their summary, then call this to refresh the view and the dependents.
	 */
	public void updateSummary() {
		notifyDependencyChange(shouldDisableDependents());
		notifyChanged();
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		updateSummary();
	}
}
