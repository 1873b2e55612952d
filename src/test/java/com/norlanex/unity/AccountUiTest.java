/*
 * Drives the account connect and restore dialogs end to end. Each sign-in is a faked Facebook
 * activity result, and each outcome is read from the alert dialog it produces. The helpers wait
 * for the fragment tagged "dialog" and for the newest alert's message, so each step must finish
 * showing before the next click. Callback results are collected in atomics and read only after a
 * waitFor condition holds.
 */
package com.norlanex.unity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.RestoreResult;
import com.norlanex.link.auth.ui.RestoreUiDialog;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountUiTest extends LinkHostTestBase {
    @Test
    public void connectUiConnectsFacebookAndShowsDuplicates() throws Exception {
        AimingLinkAuth.setLinkAuthToken(activity, null);
        // With no stored token the connect UI refuses to start, so a token must be requested
        // before it opens.
        assertThrows(IllegalStateException.class, () -> AimingLinkAuth.connectLinkAuthToken(activity, () -> {}));
        requestToken();
        AtomicInteger ended = new AtomicInteger();
        AimingLinkAuth.connectLinkAuthToken(activity, ended::incrementAndGet);
        String fb = UUID.randomUUID().toString();
        String fb2 = UUID.randomUUID().toString();
        signIn(fb);
        shows(R.string.linklib_connect_success).dismiss();
        assertTrue(connected());
        // Signing a second Facebook account into the same user first asks for confirmation; only
        // the positive button leads on to the success message.
        signIn(fb2);
        shows(R.string.linklib_connect_confirm_force_message).getButton(BUTTON_POSITIVE).performClick();
        shows(R.string.linklib_connect_success).dismiss();
        // After clearing, requestToken yields a token with no linked account, so fb2, already
        // linked under the earlier token, is rejected as duplicated and this user stays
        // unconnected.
        AimingLinkAuth.setLinkAuthToken(activity, null);
        requestToken();
        signIn(fb2);
        shows(R.string.linklib_connect_error_duplicated).dismiss();
        assertFalse(connected());
        dialog().findViewById(R.id.linklib_dialog_providers_close_button).performClick();
        // Only closing the provider dialog runs the end callback, and it runs exactly once across
        // the whole session.
        waitFor(() -> ended.get() == 1);
    }

    @Test
    public void restoreUiStoresTheTokenOfTheAccountsUser() throws Exception {
        String a = requestToken();
        String fb = UUID.randomUUID().toString();
        AimingLinkAuth.connectLinkAuthToken(activity, () -> {});
        signIn(fb);
        shows(R.string.linklib_connect_success).dismiss();
        AimingLinkAuth.closeConnectUi();
        AimingLinkAuth.setLinkAuthToken(activity, null);
        AtomicReference<RestoreResult> r = new AtomicReference<>();
        AimingLinkAuth.restoreLinkAuthToken(activity, (res, msg) -> r.set(res));
        // An account that was never linked finds no user, and the restore dialog stays open
        // afterwards.
        signIn(UUID.randomUUID().toString());
        shows(R.string.linklib_restore_error_link_user_not_found).dismiss();
        assertNotNull(RestoreUiDialog.instance);
        // Closing the UI reports CANCELED to the restore listener.
        AimingLinkAuth.closeUi();
        waitFor(() -> r.get() == RestoreResult.CANCELED);
        AimingLinkAuth.restoreLinkAuthToken(activity, (res, msg) -> r.set(res));
        signIn(fb);
        waitFor(() -> r.get() == RestoreResult.SUCCESS);
        // A successful restore stores the token of the user the account was linked to, which is
        // the token requested at the start.
        assertEquals(a, AimingLinkAuth.getLinkAuthToken(activity));
    }

    /**
     * Returns the dialog of the fragment tagged "dialog" once it is showing. The lookup is
     * repeated after the wait to return the now-showing instance.
     */
    private Dialog dialog() throws Exception {
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /**
     * Clicks the first provider button whose text contains Facebook and checks that the login
     * launched with request code 64206. It then answers that request with the given string as the
     * access_token extra.
     */
    private void signIn(String fbToken) throws Exception {
        ArrayList<View> b = new ArrayList<>();
        dialog().findViewById(R.id.linklib_dialog_providers_buttons)
                .findViewsWithText(b, "Facebook", View.FIND_VIEWS_WITH_TEXT);
        b.get(0).performClick();
        assertEquals(64206, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("access_token", fbToken));
    }

    /**
     * Waits until the newest alert dialog is showing with exactly this string resource as its
     * message, then returns it for the caller to click or dismiss. An older dialog with the same
     * text does not count while a newer one is latest.
     */
    private AlertDialog shows(int id) throws Exception {
        String m = activity.getString(id);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && m.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Turns the asynchronous isConnectedProvider answer into a boolean. The reference stays null
     * until the callback has run, and that is what the wait checks.
     */
    private boolean connected() throws Exception {
        AtomicReference<Boolean> c = new AtomicReference<>();
        AimingLinkAuth.isConnectedProvider(activity, c::set);
        waitFor(() -> c.get() != null);
        return c.get();
    }
}
