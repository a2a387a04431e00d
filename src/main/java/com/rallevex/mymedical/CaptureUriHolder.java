package com.rallevex.mymedical;

import android.net.Uri;

/**
 * Holds a capture Uri in a public static field so that it can be shared between fragments.
 */
public final class CaptureUriHolder {
  /**
   * One shared value: each write replaces it for every reader.
   */
  public static Uri captureUri;
}
