/*
 * Callback for a click on a row's calendar event button; it receives the row view.
 */
package com.rallevex.mymedical;

public interface EventButtonListener {
	void onEventButtonClick(ItemView item);
}
