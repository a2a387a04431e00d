/*
 * Callback the host activity implements to learn how a send ended.
 */
package com.rallevex.mymedical;

import android.net.Uri;

public interface SendListener
{
    void onFileSent(Uri uri, int requestCode);
}
