/*
 * Adapter for media item rows that adds a thumbnail tray to each row. bindRow counts the item's
 * file reps, starts TrayThumbnailLoader only when there are some, and hides the tray otherwise.
 * notifyDataSetChanged sets the loader's dataChanged flag so that rebound rows reload their
 * thumbnails. Tray clicks are forwarded to AttachFileRepFragment.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

public class MediaListAdapter extends ItemListAdapter implements OnTrayItemClickListener {

    private TrayThumbnailLoader trayLoader = new TrayThumbnailLoader(
            this);

    public MediaListAdapter(Fragment fragment, RecordSource table, long
            editId) {
        super(fragment, table, editId);
    }

    @Override
    ItemView createRowView(int index) {
        return new MediaTrayItemView(fragment.getActivity(), index);
    }

    public boolean hasTray(final int index) {
        return true;
    }

    public long mediaIdAt(int itemIndex) {
        return getItemId(itemIndex);
    }

    public final void refreshData() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        trayLoader.dataChanged = true;
        super.notifyDataSetChanged();
    }

    @Override
    public long insertItem(ContentValues values) {
        // values must carry "_id", because getAsLong returns null otherwise and unboxing it
        // throws. It is read before super.insertItem so the new file rep id can be joined to that
        // item.
        long mediaItemId = values.getAsLong("_id");
        long filerepId = super.insertItem(values);
        LocalStoreDatabase.getInstance().updateFileRepJoin(mediaItemId, filerepId, this.table);
        return filerepId;
    }

    @Override
    public View createView(final int index) {
        View view = super.createView(index);
        MediaTrayItemView mediaView = (MediaTrayItemView) view;
        mediaView.setOnTrayItemClickListener(this);
        return view;
    }

    @Override
    public void bindRow(int position, ItemView view) {
        super.bindRow(position, view);
        boolean hasFileReps = false;
        MediaTrayItemView mediaView = (MediaTrayItemView) view;
        if (hasTray(position)) {
            // load the tray thumbnails if the item has any file reps
            long mediaId = mediaIdAt(position);
            Cursor c = LocalStoreDatabase.getInstance().queryFileReps(
                    this.table, mediaId);
            // The cursor is used here only for its count; the loader runs its own query for the
            // ids.
            hasFileReps = c.getCount() > 0;
            c.close();
            if (hasFileReps) {
                trayLoader.loadTray(Long.valueOf(mediaId),
                        mediaView);
            }
        }
        // hide tray if the item has no file reps
        mediaView.setTrayVisible(hasFileReps);
    }

    /**
     * The row view's id is used as its adapter position, and the button tag is the file rep id set
     * by TrayThumbnailLoader.onLoaded. The cast requires this adapter's fragment to be an
     * AttachFileRepFragment.
     */
    @Override
    public final void onTrayItemClick(MediaTrayItemView lst, ImageButton btn) {
        // determine the media item owner of the file rep
        long mediaId = mediaIdAt(lst.getId());
        // determine the selected file rep
        long filerepId = (Long) btn.getTag();
        ((AttachFileRepFragment) fragment)
                .openFileRepView(filerepId, mediaId);
    }
}
