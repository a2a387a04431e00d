/*
 * Lists a record's media items with a thumbnail tray per row, and lets the user attach a document
 * or photo to a row. A FileRepsFragment chooser is kept detached in the same container. The
 * context menu item remembers the row and asks the chooser for its add dialog, and onRefresh
 * attaches the chooser on a back stack entry. The chooser reports back through RecordListener, and
 * its file rep is then tied to the remembered row's media id. A back stack listener hides the
 * action bar while the chooser is showing.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class AttachFileRepFragment extends ItemListFragment implements FragmentManager.OnBackStackChangedListener, RecordListener {

    private FileRepsFragment repsFragment;
    /**
     * Adapter position of the row whose context menu started the attach flow. It is -1 until one
     * is chosen, and it is saved across recreation so the chooser's callbacks still target that
     * row.
     */
    private int selectedItemIndex = -1;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            selectedItemIndex = savedState.getInt("callbackMediaItemIndex");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("callbackMediaItemIndex", selectedItemIndex);
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        // The chooser goes into the same container that holds this fragment's view.
        int parentId = ((ViewGroup) getView().getParent()).getId();
        // A chooser restored with the activity is used again.
        repsFragment = (FileRepsFragment) getFragmentManager().findFragmentByTag("fileRepsFragment");
        if (repsFragment == null) {
            // The mode key is put on a copy, so this fragment's own arguments stay unchanged.
            Bundle parameters = (Bundle) getArguments().clone();
            parameters.putInt("com.mymedical.rallevex.filerep.mode", 1);
            repsFragment = FileRepsFragment.newInstance(parameters);
            // Added and detached in one commit, so the chooser exists under its tag without being
            // shown. onRefresh attaches it later.
            getFragmentManager().beginTransaction().add(parentId, repsFragment, "fileRepsFragment").detach(repsFragment).commit();
        }
        // Set on both a new and a reused chooser, so the callbacks below reach this instance.
        repsFragment.setListener(this);
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onPause() {
        // hide the attachment list if visible
        if (!repsFragment.isDetached()) {
            // Closes a showing chooser and pops the entry that onRefresh pushed, so the fragment
            // does not resume with the action bar hidden.
            getFragmentManager().beginTransaction().detach(repsFragment).commit();
            getFragmentManager().popBackStack();
            getSherlockActivity().getSupportActionBar().show();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        ItemContextMenuInfo itemInfo = (ItemContextMenuInfo) menuInfo;
        addMenuItems(itemInfo.position, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void addMenuItems(final int position, final ContextMenu menu) {
        menu.add(Menu.NONE, R.id.menu_item_add_file, 0, R.string.add_document_photo);
    }

    @Override
    public ItemListAdapter createAdapter() {
        return new MediaListAdapter(this, getItemType(), getRecordId());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result;
        int optionId = item.getItemId();
        if (optionId == R.id.menu_item_add_file) {
            ItemContextMenuInfo menuInfo = (ItemContextMenuInfo) item
                    .getMenuInfo();
            // Remembered before the dialog opens, because the callbacks receive only the file rep
            // and not the row.
            selectedItemIndex = menuInfo.position;
            repsFragment.showAddFileDialog();
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackStackChanged() {
        if (getSherlockActivity() != null) {
            if (repsFragment != null && repsFragment.isAdded() && !repsFragment.isDetached()) {
                getSherlockActivity().getSupportActionBar().hide();
            } else {
                getSherlockActivity().getSupportActionBar().show();
            }
        }
    }

    @Override
    public final void onRefresh() {
        // show the file rep chooser
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The named back stack entry lets Back, or the pops in onPause and onRecordDeleted, remove
        // the chooser again.
        ft.attach(repsFragment).addToBackStack("chooseFileRep").commit();
    }

    private long getSelectedMediaId() {
        return ((MediaListAdapter) getAdapter())
                .mediaIdAt(selectedItemIndex);
    }

    @Override
    public final void onRecordDeleted(long filerepId) {
        // Closes the chooser first, then joins the reported file rep id to the remembered media
        // item. Refreshing the rows also marks the tray thumbnails for reload.
        getFragmentManager().beginTransaction().detach(repsFragment).commit();
        getFragmentManager().popBackStack();
        long mediaId = getSelectedMediaId();
        LocalStoreDatabase.getInstance().insertFileRepJoin(mediaId, getItemType(),
                filerepId);
        ((MediaListAdapter) getAdapter()).refreshData();
    }

    @Override
    public final void onRecordSaved(ContentValues columns) {
        long mediaId = getSelectedMediaId();
        LocalStoreDatabase db = LocalStoreDatabase.getInstance();
        // Stores the chooser's new file rep with this record's id, the remembered media item and
        // the item type.
        db.insertFileRep(columns, getRecordId(), mediaId, getItemType());
        ((MediaListAdapter) getAdapter()).refreshData();
    }

    /**
     * Called by MediaListAdapter when a tray thumbnail is tapped. Request code 1 is matched again
     * in onActivityResult.
     */
    public final void openFileRepView(long filerepId, long mediaId) {
        Intent i = new Intent(getActivity(), FileRepViewActivity.class);
        i.putExtra("com.rallevex.mymedical.filerep_id", filerepId);
        i.putExtra("com.rallevex.mymedical.media_id", mediaId);
        i.putExtra("com.rallevex.mymedical.media_source", getItemType().name());
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 from the viewer refreshes the list.
        if (requestCode == 1 && resultCode == 2) {
            getAdapter().notifyDataSetChanged();
        }
    }
}
