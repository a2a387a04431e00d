/*
 * Loads objects by id on a pool of three threads and hands them to target objects. Results are
 * cached through soft references, so memory pressure can drop them. load records which id each
 * target last asked for and passes any cached value on at once. On a miss it submits a LoadTask,
 * whose LoadHandler later calls onLoaded with the fetched value, or with null if the target has
 * since asked for another id.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads data from the specified source asynchronously and stores it in the specified targets.
 */
public abstract class AsyncCache  {
    final Map cache;
    final ExecutorService executorService;
    Map objectIds;

    @SuppressLint( "UseSparseArrays" )
    public AsyncCache ( ) {
        cache = new HashMap( );
        executorService = Executors.newFixedThreadPool( 3 );
        objectIds = Collections.synchronizedMap( new WeakHashMap( ) );
    }

    public final void load ( final Long id , final Object target ) {
        ensureMainThread( );
        objectIds.put( target , id );

        Object data = null;
        if ( cache.containsKey( id ) ) {
            SoftReference dataHolder = ( SoftReference ) cache.get( id );
            data = dataHolder.get( );
        }

        if ( data == null ) {
            LoadHandler handler = new LoadHandler( this , target , id );
            executorService.submit( new LoadTask( this , id , handler ) );
        }
        // This also runs on a cache miss, so onLoaded first sees null and later receives the
        // fetched value from the handler.
        onLoaded( id.longValue( ) , target , data );
    }

    public final void load ( final Long id , final Object target , final boolean reloadFromDb ) {
        if ( reloadFromDb ) {
            cache.remove( id );
        }
        load( id , target );
    }

    protected abstract Object fetch ( final long id );

    protected abstract void onLoaded ( final long id , Object target , final Object result );

    public static void ensureMainThread ( ) {
        Looper.myLooper( );
        Looper.getMainLooper( );
    }
}
