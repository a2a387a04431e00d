/*
 * Reports whether the device declares the camera system feature, by asking the given context's
 * package manager.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CameraUtils {
  public static boolean hasCamera(Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }
}
