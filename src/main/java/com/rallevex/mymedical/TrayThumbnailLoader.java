/*
 * Loads the thumbnail images for a row's tray through AsyncCache. loadTray queries the file reps
 * for a key, stores their ids in mediaIdsByRepId and calls load. fetch reads each id's thumbnail
 * blob into a drawable, and onLoaded turns the drawables into tagged buttons for the target row.
 * The map is what carries the ids from loadTray to fetch and onLoaded.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TrayThumbnailLoader extends AsyncCache {

    @SuppressLint("UseSparseArrays")
    private Map mediaIdsByRepId = new HashMap();
    final MediaListAdapter owner;
    /**
     * Set by MediaListAdapter.notifyDataSetChanged, and passed to AsyncCache.load on each loadTray
     * call.
     */
    protected boolean dataChanged = false;

    /**
     * Builds one drawable per stored id, in list order. A missing or undecodable thumbnail becomes
     * the blank drawable, so the result matches the id list in size and order.
     */
    @Override
    protected final Object fetch(long filerepId) {
        // get the thumbnails from the database
        List mediaIds = (List) mediaIdsByRepId.get(filerepId);
        List thumbViews = new ArrayList(mediaIds.size());
        for (Long mediaId : (List<Long>) mediaIds) {
            Drawable thumbView = null;
            // retrieve the thumbnail blob of the file rep
            Cursor c = LocalStoreDatabase.getInstance().queryFileRep(mediaId, true);
            int idx = c.getColumnIndex("thumbnail");
            if (!c.isNull(idx)) {
                byte[] thumbnail = c.getBlob(idx);
                Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                if (thumbnailBitmap != null) {
                    Bitmap blankCopy = BitmapUtils.overlayOnBlank(thumbnailBitmap);
                    thumbView = new BitmapDrawable(ResourceUtils.getResources(), blankCopy);
                }
            }
            c.close();
            if (thumbView == null) {
                thumbView = BitmapUtils.getBlankDrawable();
            }
            thumbViews.add(thumbView);
        }
        return thumbViews;
    }

    @Override
    protected final void onLoaded(long filerepId, Object asyncKey, Object result) {
        MediaTrayItemView target = (MediaTrayItemView) asyncKey;
        List thumbViews = (List) result;

        // Nothing is drawn when the adapter has no context or the fetch gave no list.
        if (owner.getContext() == null || thumbViews == null) {
            return;
        }
        // Cleared only when a loaded result arrives, so every row rebound after a data change
        // reloads from the database.
        dataChanged = false;

        // the stored ids are used as tags for the thumbnails
        List mediaIds = (List) mediaIdsByRepId.get(filerepId);

        int i = 0;
        ImageButton[] btns = new ImageButton[thumbViews.size()];
        for (Drawable thumbView : (List<Drawable>) thumbViews) {
            ImageButton b = new ImageButton(owner.getContext());
            b.setBackgroundDrawable(null);
            b.setImageDrawable(thumbView);
            btns[i] = b;
            mediaIds.size();
            // Button i gets id i as its tag, which relies on fetch keeping the order.
            // onTrayItemClick reads the tag back as the file rep id.
            b.setTag(mediaIds.get(i++));
        }

        target.setTrayViews(btns);
    }

    TrayThumbnailLoader(MediaListAdapter mediaList) {
        super();
        owner = mediaList;
    }

    /**
     * Returns whether the key has any file reps. With none, no load is started and the map is not
     * touched for that key.
     */
    public final boolean loadTray(Long filerepId, MediaTrayItemView trayLayout) {
        boolean hasMediaItems = false;
        Cursor c = LocalStoreDatabase.getInstance().queryFileReps(
                owner.getTable(), filerepId);
        int count = c.getCount();
        // collect the ids returned for this item
        if (count > 0) {
            hasMediaItems = true;
            List mediaItems = new ArrayList(count);
            while (c.moveToNext()) {
                int idx = c.getColumnIndex("_id");
                long mediaItemId = c.getLong(idx);
                mediaItems.add(Long.valueOf(mediaItemId));
            }
            mediaIdsByRepId.put(filerepId, mediaItems);
            // now load the asynchronous view
            load(filerepId, trayLayout, dataChanged);
        }
        c.close();
        return hasMediaItems;
    }
}
