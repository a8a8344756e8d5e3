/*
 * Gate for logcat output and debug toasts. Both stay silent until init passes true, and showMsg
 * also needs the activity given there.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.widget.Toast;

public class Log {
    private static boolean enabled = false;
    private static Activity activity;

    public static void init(boolean enabled_, Activity act) {
        enabled = enabled_;
        activity = act;
    }

    public static void d(String tag, String msg) {
        if (enabled)
            android.util.Log.d(tag, msg);
    }

    // debug toast, shown only when logging is on
    public static void showMsg(final String msg) {
        if (!enabled || activity == null)
            return;
        d("Log", msg);
        // The toast is posted to the UI thread, so showMsg can be called from worker threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
