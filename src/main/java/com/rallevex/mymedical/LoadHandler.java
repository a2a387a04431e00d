/*
 * Delivers a fetched value back to the owning AsyncCache's onLoaded, on the looper of the thread
 * that built this handler.
 */
package com.rallevex.mymedical;

import android.os.Handler;
import android.os.Message;

final class LoadHandler extends Handler {
    final AsyncCache owner;
    private final Object target;
    private final Long id;

    LoadHandler ( AsyncCache owner , Object target , Long id ) {
        super( );
        this.owner = owner;
        this.target = target;
        this.id = id;
    }

    @Override
    public final void handleMessage ( Message msg ) {
        owner.ensureMainThread( );
        Long expectedId = ( Long ) owner.objectIds.get( target );
        // If the target has since been reused for another id, or its entry has been dropped, null
        // is passed instead of a stale value.
        Object result = ( expectedId != null && expectedId.equals( id ) ) ? msg.obj : null;
        owner.onLoaded( id.longValue( ) , target , result );
    }
}
