/*
 * Forwards activity results to ActivityResultDispatcher, and app activation and deactivation to
 * the Facebook AppEventsLogger, without any logic of its own.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;

class AppEventsTracker {
    public static void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityResultDispatcher.dispatch(activity, requestCode, resultCode, data);
    }

    /**
     * AimingLinkAuth calls this from onResume and calls deactivateApp from onPause.
     */
    public static void activateApp(Activity activity) {
        AppEventsLogger.activateApp(activity);
    }

    public static void deactivateApp(Activity activity) {
        AppEventsLogger.deactivateApp(activity);
    }
}
