/*
 * Runs on the cache's worker pool: it fetches one id, caches any non-null result, and posts the
 * outcome to the handler.
 */
package com.rallevex.mymedical;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

final class LoadTask implements Runnable {
    final AsyncCache loader;
    private final Long id;
    private final Handler handler;

    LoadTask ( AsyncCache loader , Long id , Handler handler ) {
        this.loader = loader;
        this.id = id;
        this.handler = handler;
    }

    @Override
    public final void run ( ) {
        Object result = loader.fetch( id.longValue( ) );
        if ( result != null ) {
            // A SoftReference lets the collector reclaim the value; load then treats the entry as
            // missing and fetches it again.
            loader.cache.put( id , new SoftReference( result ) );
        }
        Message msg = Message.obtain( );
        msg.obj = result;
        handler.sendMessage( msg );
    }
}
