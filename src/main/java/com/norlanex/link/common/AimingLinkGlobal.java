/*
 * Keeps the link settings in one process-wide instance: initialize replaces it, and getInstance
 * returns it. Next to this are static helpers the flows share: a first-launch flag kept in private
 * shared preferences, permission requests made only when the permission is missing, and a network
 * check.
 */
package com.norlanex.link.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Settings read at initialize, and the small device checks the flows share.
 */
public class AimingLinkGlobal {
    /**
     * Request codes that AimingLinkAuth.onRequestPermissionsResult handles.
     */
    public static final int RC_WRITE_EXTERNAL_STORAGE = 11;
    public static final int RC_GET_ACCOUNTS = 12;

    private static final String PREFERENCES = "com.norlanex.link";
    private static final String FIRST_TIME_LAUNCH = "firstTimeLaunch";

    private static AimingLinkGlobal instance;

    private final String linkAccessToken;
    private final String linkBaseUrl;
    private final String itemDisplayName;

    private AimingLinkGlobal(String linkAccessToken, String linkBaseUrl, String itemDisplayName) {
        this.linkAccessToken = linkAccessToken;
        this.linkBaseUrl = linkBaseUrl;
        this.itemDisplayName = itemDisplayName;
    }

    public static void initialize(String linkAccessToken, String linkBaseUrl, String itemDisplayName) {
        // Each call replaces the earlier settings as a whole; nothing is merged.
        instance = new AimingLinkGlobal(linkAccessToken, linkBaseUrl, itemDisplayName);
    }

    /**
     * Returns null until initialize has been called.
     */
    public static AimingLinkGlobal getInstance() {
        return instance;
    }

    public String getLinkAccessToken() {
        return linkAccessToken;
    }

    public String getLinkBaseUrl() {
        return linkBaseUrl;
    }

    public String getItemDisplayName() {
        return itemDisplayName;
    }

    /**
     * Returns true when nothing is stored yet, so a fresh install, or one with cleared data, reads
     * as a first launch until saveFirstTimeLaunch(false) runs.
     */
    public static boolean isFirstTimeLaunch(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(FIRST_TIME_LAUNCH, true);
    }

    public static void saveFirstTimeLaunch(Context context, boolean firstTimeLaunch) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an isFirstTimeLaunch call right after sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(FIRST_TIME_LAUNCH, firstTimeLaunch).apply();
    }

    public static void requestWriteExternalStoragePermissionIfNeeded(Activity activity) {
        requestPermissionIfNeeded(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, RC_WRITE_EXTERNAL_STORAGE);
    }

    public static void requestGetAccountsPermissionIfNeeded(Activity activity) {
        requestPermissionIfNeeded(activity, Manifest.permission.GET_ACCOUNTS, RC_GET_ACCOUNTS);
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, the result is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    private static void requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        // Asks only when the permission is not granted. The answer arrives later in the activity's
        // onRequestPermissionsResult with this request code. Nothing is reported when the
        // permission is already held.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
