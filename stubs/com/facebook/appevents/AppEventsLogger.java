// Stand-in for the Facebook SDK: app events are only written to the log.
package com.facebook.appevents;

import android.app.Activity;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Activity activity) {
        Log.i(TAG, "activateApp " + activity.getClass().getName());
    }

    public static void deactivateApp(Activity activity) {
        Log.i(TAG, "deactivateApp " + activity.getClass().getName());
    }
}
