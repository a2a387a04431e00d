package com.rallevex.mymedical;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * An interface that reports changes in an item view.
 */
public interface OnItemViewChangeListener {

	/**
	 * Called when the content of a field changes.
	 * 
	 * @param position
	 * @param value
	 * @param itemView
	 */
	void onTextChanged(int position, TextView value, ItemView itemView);
	
	/**
	 * Called when a field is clicked.
	 * @param position
	 * @param value
	 * @param itemView
	 */
	void onTextClick(int position, TextView value, ItemView itemView);
	
	/**
	 * Called when a button in a field is clicked.
	 * @param position
	 * @param button
	 * @param itemView
	 */
	void onButtonClick(int position, ImageButton button, ItemView itemView);
	
	/**
	 * Called when a field loses focus
	 * @param position
	 * @param value
	 * @param itemView
	 */
	void onFocusLost(int position, TextView value, ItemView itemView);
}
