/*
 * Callback given the uri and a result code when a receive ends.
 */
package com.rallevex.mymedical;

import android.net.Uri;

public interface ReceiveListener
{
    public abstract void onFileReceived(Uri uri, int requestCode);
}
