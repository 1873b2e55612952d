/*
 * Exercises the auth entry points on the host activity: debug logging and its listener, the
 * storage-permission gate on token requests, account deletion, lifecycle logging, the system-info
 * summary, and each provider's login. Logins follow a fixed order: start the provider, check the
 * request code of the launched activity, call onActivityResult with that code, then read what the
 * callback collected. Callbacks append to plain lists, and the tests read them only after waitFor
 * sees the expected size. Debug logging is switched off after each test so that its state cannot
 * carry into the next one.
 */
package com.norlanex.unity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.norlanex.link.AimingLink;
import com.norlanex.link.R;
import com.norlanex.link.auth.ActivityResultDispatcher;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.login.ProviderConnector;
import com.norlanex.link.auth.provider.ProviderCallback;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.auth.provider.ProviderType;
import com.twitter.sdk.android.Twitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AuthTest extends LinkHostTestBase {
    /**
     * Storage permission that requestLinkAuthToken asks for before it fetches a token.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Several tests turn debug logging on, and deleteAccount behaves differently with it, so
     * resetting it keeps tests independent of their order.
     */
    @After
    public void debugOff() {
        AimingLink.setDebugLogEnable(false);
    }

    @Test
    public void logListenerHearsOnlyWhileDebugOnAndRegistered() {
        List<String> heard = new ArrayList<>();
        AimingLink.LogListener l = (tag, msg) -> heard.add(msg);
        AimingLink.registerLogListener(l);
        // With debug logging off nothing reaches the listener, even while it is registered.
        AimingLinkAuth.getLinkAuthToken(activity);
        assertEquals(0, heard.size());
        AimingLink.setDebugLogEnable(true);
        AimingLinkAuth.getLinkAuthToken(activity);
        // In debug mode each call logs its entry as an arrow followed by the fully qualified
        // method name.
        assertTrue(heard.contains("===> com.norlanex.link.auth.AimingLinkAuth::getLinkAuthToken"));
        heard.clear();
        // Unregistering stops delivery even though debug logging is still on.
        AimingLink.unregisterLogListener(l);
        AimingLinkAuth.getLinkAuthToken(activity);
        assertEquals(0, heard.size());
    }

    @Test
    public void requestLinkAuthTokenAsksForStorageFirst() throws Exception {
        // Denying the permission forces requestLinkAuthToken to ask for it, so its request code
        // and permission name can be checked.
        shadowOf(getApplication()).denyPermissions(WRITE);
        List<Object> r = new ArrayList<>();
        AimingLinkAuth.LinkAuthTokenListener l = new AimingLinkAuth.LinkAuthTokenListener() {
            public void onSuccess(String t) { r.add(t); }
            public void onFailure(AimingLinkAuth.LinkAuthTokenError e, String m) { r.add(e); }
        };
        AimingLinkAuth.requestLinkAuthToken(activity, l);
        PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, p.requestCode);
        assertEquals(WRITE, p.requestedPermissions[0]);
        // A denial shows an explanatory dialog and holds back the listener until that dialog's
        // positive button is clicked, so the error arrives only after the click.
        activity.onRequestPermissionsResult(11, p.requestedPermissions, new int[] {PERMISSION_DENIED});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.linklib_no_permission_title), shadowOf(d).getTitle());
        assertEquals(0, r.size());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> r.size() == 1);
        assertEquals(AimingLinkAuth.LinkAuthTokenError.NO_WRITE_EXTERNAL_STORAGE_PERMISSION, r.get(0));

        // On the second request the permission is granted in the shadow before the result arrives,
        // so any recheck passes. The listener then gets the same token that ends up stored.
        AimingLinkAuth.requestLinkAuthToken(activity, l);
        shadowOf(getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(11, p.requestedPermissions, new int[] {PERMISSION_GRANTED});
        waitFor(() -> r.size() == 2);
        assertEquals(AimingLinkAuth.getLinkAuthToken(activity), r.get(1));
    }

    @Test
    public void setLinkAuthTokenIsReadBack() throws Exception {
        AimingLinkAuth.setLinkAuthToken(activity, "explicit-token");
        assertEquals("explicit-token", AimingLinkAuth.getLinkAuthToken(activity));
    }

    @Test
    public void isConnectedProviderAfterConnectingAnAccount() throws Exception {
        // A fresh token has no provider. Connecting Facebook echoes the access token back and
        // makes isConnectedProvider report true.
        String t = requestToken();
        assertEquals(false, connected());
        assertEquals("fb-" + t, connectFacebook("fb-" + t));
        assertEquals(true, connected());
    }

    @Test
    public void deleteAccountOnlyInDebugModeRemovesServerAndStoredToken() throws Exception {
        String t = requestToken();
        List<String> r = new ArrayList<>();
        AimingLinkAuth.DeleteAccountListener l = new AimingLinkAuth.DeleteAccountListener() {
            public void onSuccess() { r.add("ok"); }
            public void onFailure(AimingLinkAuth.DeleteAccountError e, String m) { r.add(e.name()); }
        };
        // deleteAccount throws IllegalStateException while debug logging is off and proceeds only
        // once it is on.
        AimingLink.setDebugLogEnable(false);
        assertThrows(IllegalStateException.class, () -> AimingLinkAuth.deleteAccount(activity, l));
        AimingLink.setDebugLogEnable(true);
        AimingLinkAuth.deleteAccount(activity, l);
        waitFor(() -> r.size() == 1);
        assertEquals("ok", r.get(0));
        // A successful delete also clears the locally stored token.
        assertTrue(TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity)));
        // Putting the old token back locally does not restore the server account: connecting under
        // it now fails with UNKNOWN_3.
        AimingLinkAuth.setLinkAuthToken(activity, t);
        assertEquals(ProviderConnector.ConnectError.UNKNOWN_3, connectFacebook("fb-" + t));
    }

    @Test
    public void resumeAndPauseLogAppEventsAndPlayServices() {
        AimingLink.setDebugLogEnable(true);
        // The log is cleared so that only the two pause and resume cycles below are counted.
        ShadowLog.clear();
        // The first cycle runs with no Play services package installed and the second runs after
        // installing one, so the check fails once and then succeeds.
        controller.pause().resume();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        controller.pause().resume();
        String n = CustomUnityPlayerActivity.class.getName(), d = "deactivateApp " + n, a = "activateApp " + n;
        // Each pause logs deactivateApp and each resume logs activateApp with the activity's class
        // name, in call order.
        assertEquals(Arrays.asList(d, a, d, a), logs("AppEventsLogger"));
        assertEquals(Arrays.asList("Check play service failed!", "Check play service successfully!"),
                logs("CheckPlayService"));
    }

    @Test
    public void systemInfoReportsVersions() {
        ActivityResultDispatcher.getProvider(activity, ProviderType.TWITTER);
        // systemInfo's string lists six entries in a fixed order; the device model is the brand
        // and the model joined by a space.
        assertEquals("{android release=" + Build.VERSION.RELEASE + ", device model=" + Build.BRAND + " "
                + Build.MODEL + ", linklib version=2.0.0, facebook sdk version=" + FacebookSdk.getSdkVersion()
                + ", twitter sdk version=" + Twitter.getInstance().getVersion() + ", google sdk version=1}",
                AimingLinkAuth.systemInfo(activity).toString());
    }

    @Test
    public void facebookLoginDeliversTokenOrCancel() throws Exception {
        // Facebook login answers request code 64206. RESULT_OK with an access_token extra yields a
        // credential, and RESULT_CANCELED with no data yields the CANCELED error.
        ProviderCredential c = (ProviderCredential) answer(login(ProviderType.FACEBOOK), 64206, RESULT_OK,
                new Intent().putExtra("access_token", "fb-token"));
        assertEquals("fb-token", c.accessToken);
        assertEquals(ProviderCallback.ProviderError.CANCELED,
                answer(login(ProviderType.FACEBOOK), 64206, RESULT_CANCELED, null));
    }

    @Test
    public void twitterLoginDeliversTokenAndSecretOrCancel() throws Exception {
        // Twitter answers request code 140. The credential takes its token and secret from those
        // extras, and the user name and id are supplied alongside.
        ProviderCredential c = (ProviderCredential) answer(login(ProviderType.TWITTER), 140, RESULT_OK,
                new Intent().putExtra("token", "tw-token").putExtra("secret", "tw-secret")
                        .putExtra("user_name", "tw").putExtra("user_id", 7L));
        assertEquals(Arrays.asList("tw-token", "tw-secret"), Arrays.asList(c.accessToken, c.accessTokenSecret));
        assertEquals(ProviderCallback.ProviderError.CANCELED,
                answer(login(ProviderType.TWITTER), 140, RESULT_CANCELED, null));
    }

    @Test
    public void googleLoginAsksForAccountsThenDeliversTokenOrCancel() throws Exception {
        List<Object> r = login(ProviderType.GOOGLE);
        PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        // Google login first asks for GET_ACCOUNTS under request code 12, and the account picker
        // under 9002 starts only after the grant.
        assertEquals(12, p.requestCode);
        shadowOf(getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(12, p.requestedPermissions, new int[] {PERMISSION_GRANTED});
        // Cancelling the picker reports CANCELED without any account being needed.
        assertEquals(ProviderCallback.ProviderError.CANCELED, answer(r, 9002, RESULT_CANCELED, null));

        AccountManager am = AccountManager.get(activity);
        Account a = new Account("player@example.com", "com.google");
        shadowOf(am).addAccount(a);
        am.setAuthToken(a, "oauth2:https://www.googleapis.com/auth/plus.me", "g-token");
        // With a token already stored for the account, answering the picker with its name yields
        // that token straight away, with no second activity.
        ProviderCredential c = (ProviderCredential) answer(login(ProviderType.GOOGLE), 9002, RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, a.name));
        assertEquals("g-token", c.accessToken);
    }

    @Test
    public void googleLoginAsksConsentForAUsedTokenThenReportsAFailedReconnect() throws Exception {
        // The permission is granted up front so that each login goes straight to the picker.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountManager am = AccountManager.get(activity);
        Account a = new Account("player@example.com", "com.google");
        shadowOf(am).addAccount(a);
        // No token exists yet when the account is picked, so login stops at a second activity,
        // which is answered under 9001.
        List<Object> r = pickUntilConsent(a);
        // The token is stored only now, so the answer under 9001 is what lets the fetch succeed.
        am.setAuthToken(a, "oauth2:https://www.googleapis.com/auth/plus.me", "g-token");
        assertEquals("g-token", ((ProviderCredential) answer(r, 9001, RESULT_OK, null)).accessToken);
        r = pickUntilConsent(a);
        // Removing the account before the answer under 9001 leaves no token to fetch, so the same
        // RESULT_OK now ends in CAN_NOT_GET_ACCESS_TOKEN.
        am.removeAccountExplicitly(a);
        assertEquals(ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, answer(r, 9001, RESULT_OK, null));
    }

    /** A Google login with the account picked, waiting at the consent screen. */
    List<Object> pickUntilConsent(Account a) throws Exception {
        // Answers the picker under 9002, then only peeks at the next started activity, leaving it
        // queued for answer to check its request code.
        List<Object> r = login(ProviderType.GOOGLE);
        assertEquals(9002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(9002, RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, a.name));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return r;
    }

    /**
     * Starts a login and returns the live list its callback fills: a credential on success, or the
     * ProviderError on failure.
     */
    List<Object> login(ProviderType type) {
        List<Object> r = new ArrayList<>();
        ActivityResultDispatcher.getProvider(activity, type).login(new ProviderCallback() {
            public void onSuccess(ProviderCredential c) { r.add(c); }
            public void onError(String p, ProviderError e, String d) { r.add(e); }
        });
        return r;
    }

    /**
     * Checks that the next launched activity used the expected request code, delivers the result,
     * and returns the first collected value. This relies on the list being empty before the call.
     */
    Object answer(List<Object> r, int code, int result, Intent data) throws Exception {
        assertEquals(code, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(code, result, data);
        waitFor(() -> r.size() == 1);
        return r.get(0);
    }

    /**
     * Connects Facebook through ProviderConnector directly. It returns the echoed access token on
     * success or the ConnectError on failure, so callers can compare either one.
     */
    Object connectFacebook(String fbToken) throws Exception {
        List<Object> r = new ArrayList<>();
        new ProviderConnector(activity, ProviderType.FACEBOOK, new ProviderConnector.ConnectCallback() {
            public void onSuccess(ProviderCredential c) { r.add(c.accessToken); }
            public void onFailure(ProviderConnector w, ProviderConnector.ConnectError e) { r.add(e); }
        }).connect();
        return answer(r, 64206, RESULT_OK, new Intent().putExtra("access_token", fbToken));
    }

    /**
     * Turns the asynchronous connection check into a value by waiting for the single callback
     * entry.
     */
    Boolean connected() throws Exception {
        List<Boolean> r = new ArrayList<>();
        AimingLinkAuth.isConnectedProvider(activity, r::add);
        waitFor(() -> r.size() == 1);
        return r.get(0);
    }

    /**
     * Returns the messages logged under one tag, in the order they were logged.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).collect(Collectors.toList());
    }
}
