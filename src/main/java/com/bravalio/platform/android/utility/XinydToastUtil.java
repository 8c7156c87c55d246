/*
 * Shows toasts from any thread by passing the work to the activity's UI thread.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.widget.Toast;

public class XinydToastUtil {

    public static void showMessage(Activity activity, String message) {
        showMessage(activity, message, Toast.LENGTH_SHORT);
    }

    /* 可在任意线程调用, Toast 在 UI 线程上显示 */
    public static void showMessage(final Activity activity, final String message, final int duration) {
        // runOnUiThread runs the Runnable at once when called on the UI thread, and otherwise
        // posts it to that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }
}
