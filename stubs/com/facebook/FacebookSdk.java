// Stand-in for the Facebook SDK: keeps the application context and reports a fixed version name.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
