/*
 * Pairs an item view with its list position so context menu handlers know which row was chosen.
 */
package com.rallevex.mymedical;

import android.view.ContextMenu.ContextMenuInfo;

public final class ItemContextMenuInfo implements ContextMenuInfo {
	final ItemView itemView;
	public int position;
	
	public ItemContextMenuInfo(ItemView itemView, int position) {
		this.itemView = itemView;
		this.position = position;
	}

}
