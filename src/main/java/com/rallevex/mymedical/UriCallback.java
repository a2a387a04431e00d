package com.rallevex.mymedical;

import android.net.Uri;

/**
 * Provides a callback interface for holding {@link Uri}s.
 */
public interface UriCallback {
    /**
     * Notifies the implementing class that the uri for callbackId has changed to someUri.
     * 
     * @param someUri
     *            the new uri
     * @param callbackId
     *            the request ID that requested the uri change
     */
    void onUriChanged ( Uri someUri , int callbackId );
}
