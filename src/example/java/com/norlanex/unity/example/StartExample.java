/*
 * Runs the plug-in end to end under Robolectric. A LinkServer is started, and its URL and the
 * access token are written into the app's manifest meta-data before the activity is built. A link
 * auth token is then requested the way a Unity script would. The test idles the main looper until
 * a callback has filled the result slot, prints the result and stops the server.
 */
package com.norlanex.unity.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.unity.CustomUnityPlayerActivity;

import linkserver.LinkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the plug-in in its host: the Link server stand-in on loopback, LinkUrlBase pointed at
 * it, CustomUnityPlayerActivity launched, then what a Unity script does: ask for the link auth
 * token and print it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        String accessToken = "example-access-token";
        // The same string goes to the server here and to the app's meta-data below, so both ends
        // hold one access token.
        LinkServer server = new LinkServer(accessToken);
        String url = server.start();

        Application app = RuntimeEnvironment.getApplication();
        // This writes the package manager's own package info, and it must happen before the
        // activity is built, because setup() runs onCreate and the following lifecycle steps at
        // once.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.norlanex.link.LinkAccessToken", accessToken);
        metaData.putString("com.norlanex.link.LinkUrlBase", url);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Because the permission is already granted, requestWriteExternalStoragePermissionIfNeeded
        // finds nothing to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals; null means no callback has run yet.
        final String[] result = new String[1];
        AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
            @Override
            public void onSuccess(String linkAuthToken) {
                result[0] = "link auth token: " + linkAuthToken;
            }

            @Override
            public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String errorMessage) {
                result[0] = "failed: " + error + " " + errorMessage;
            }
        });
        // Posted callbacks run only when the paused main looper is idled, so each round idles it
        // and sleeps 10 ms to give background work time. There is no timeout.
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(result[0]);
        server.stop();
    }
}
