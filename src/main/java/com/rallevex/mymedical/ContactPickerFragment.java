/*
 * Adds a choose-from-contacts item to each row's context menu and opens the system contact picker.
 * The row's position is kept in contactItemPosition across the picker round trip and saved with
 * the instance state, so the result reaches the right row even if the fragment is recreated. When
 * the pick succeeds, the chosen contact is handed to the ContactListAdapter.
 */
package com.rallevex.mymedical;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class ContactPickerFragment extends AttachFileRepFragment {
	/**
	 * Row that the pending pick belongs to; it is set just before the picker starts and read when
	 * the result arrives.
	 */
	private int contactItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			contactItemPosition = savedInstanceState.getInt("contactItemPosition");
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactItemPosition", contactItemPosition);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ItemContextMenuInfo itemInfo = (ItemContextMenuInfo) menuInfo;
		int position = itemInfo.position;

		addContactMenu(position, menu);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void addContactMenu(int position, ContextMenu menu) {
		menu.add(0, R.id.menu_item_choose_contact, 0, R.string.choose_from_contacts);
	}

	public ItemListAdapter createAdapter() {
		return new ContactListAdapter(this, getItemType(), getRecordId());
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean selectionHandled;

		if (menuItem.getItemId() == R.id.menu_item_choose_contact) {
			selectionHandled = true;

			ContextMenu.ContextMenuInfo info = menuItem.getMenuInfo();
			int position = ((ItemContextMenuInfo) info).position;

			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			try {
				// The position is stored before launching because the result callback only
				// receives the request code.
				contactItemPosition = position;
				// Request code 864 marks the contact pick; onActivityResult matches on the same
				// value.
				startActivityForResult(intent, 864);
			} catch (ActivityNotFoundException e) {
				// Without a contacts app a toast is shown, and the menu item still counts as
				// handled.
				ToastHelper.showToast(R.string.contacts_unavailable_message);
			}
		} else {
			selectionHandled = super.onContextItemSelected(menuItem);
		}
		return selectionHandled;
	}

	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		switch (requestCode) {
			default:
				break;
			case 864:
				if (resultCode == Activity.RESULT_OK) {
					// ContactLookup throws if the picked contact has no id, such as one removed
					// meanwhile; that pick is ignored.
					try {
						ContactLookup lookup = new ContactLookup(intent.getData(), getActivity());
						((ContactListAdapter) getAdapter()).setContactInfo(lookup, contactItemPosition);
					} catch (IllegalArgumentException e) {
					}
				}
				break;
		}
		// Every result, including the contact pick, is also passed to the parent.
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
