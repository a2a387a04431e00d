/*
 * Asks the input method manager to show the soft keyboard for the file view's caption field; if no
 * manager is returned, nothing happens.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
	
	final FileRepViewActivity activity;
	
	ShowKeyboardRunnable(FileRepViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(activity.captionView, 0);
		}
	}
}
