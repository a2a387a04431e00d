/*
 * Shows a long, screen-centred toast for a string resource, using the application context so no
 * activity is needed.
 */
package com.rallevex.mymedical;

import android.view.Gravity;
import android.widget.Toast;

public final class ToastHelper {

    public static void showToast(int messageResource) {
        Toast toast = Toast.makeText(MyMedicalApplication.getAppContext(),
                messageResource, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
