/*
 * Gives every test a host set up as a game would set one up: the LinkServer on loopback, the
 * application's meta-data pointing the library at it and at the store's public key, external
 * storage mounted and writable, and a CustomUnityPlayerActivity built and set up before each test.
 * One server is shared by every test in the JVM. State that outlives a test, such as the server's
 * purchase switch and the dialogs' static instances, is reset in startHost. Server calls answer on
 * other threads, so tests wait with waitFor, which keeps the main looper turning.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.ui.ConnectUiDialog;
import com.norlanex.link.auth.ui.RestoreUiDialog;
import com.norlanex.link.purchase.dialog.BirthDialogFragment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import linkserver.LinkServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host as a game sets it up: the Link server stand-in on loopback, the manifest's settings
 * pointed at it, storage mounted, and CustomUnityPlayerActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkHostTestBase {
    /**
     * The server is built with this value and the manifest carries it; PurchaseAgeTest shows that
     * a different value makes age checks report server errors.
     */
    static final String ACCESS_TOKEN = "test-link-access-token";
    /** The store's signing keys, which only the tests hold. */
    static final KeyPair STORE_KEYS = generateKeys();
    static LinkServer server;
    private static String serverUrl;

    ActivityController<CustomUnityPlayerActivity> controller;
    CustomUnityPlayerActivity activity;

    @Before
    public void startHost() throws Exception {
        // Started once and then reused, because server and serverUrl are static.
        if (server == null) {
            server = new LinkServer(ACCESS_TOKEN);
            serverUrl = server.start();
        }
        // A test may turn purchases off, so each test starts with them on.
        server.setPurchaseEnabled(true);
        // These statics outlive the previous test's activity, so each is reset before a new
        // activity is built.
        ConnectUiDialog.instance = null;
        RestoreUiDialog.instance = null;
        BirthDialogFragment.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built below, so the library finds these values when it
        // starts.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.norlanex.link.LinkAccessToken", ACCESS_TOKEN);
        metaData.putString("com.norlanex.link.LinkUrlBase", serverUrl);
        // The X.509 public key in Base64 without line breaks; only purchases signed with
        // STORE_KEYS' private key match it.
        metaData.putString("com.norlanex.link.purchase.Base64PublicKey",
                Base64.encodeToString(STORE_KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /** Idles the main looper until the condition holds; server calls answer on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A ten-second deadline. The condition is checked after each idle, so waitFor(() -> true)
        // idles the main looper exactly once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A new link auth token from the server, stored as requestLinkAuthToken stores it. */
    String requestToken() throws InterruptedException {
        // Set on whichever thread the callback runs on; a failure is stored as "failure: " plus
        // the error, so the wait still ends and the caller sees what went wrong.
        final AtomicReference<String> token = new AtomicReference<String>();
        AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
            @Override
            public void onSuccess(String linkAuthToken) {
                token.set(linkAuthToken);
            }

            @Override
            public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String errorMessage) {
                token.set("failure: " + error);
            }
        });
        waitFor(() -> token.get() != null);
        return token.get();
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024-bit RSA; the checked exception is wrapped because this method fills a static
            // final field.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
