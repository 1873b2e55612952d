/*
 * Checks the purchase gates of AimingLinkPurchase: the birth date asked for in a dialog and
 * registered through the Link server, the age check built on that date, the consent asked of a
 * child, and the availability check that follows the server's switch and the device's user
 * restrictions. Listener results go into got; awaitResult waits for one, checks that it is the
 * only one, and clears got for the next step. chooseBirth drives the birth dialog as a user would:
 * it waits for the fragment tagged "dialog", sets the year and month pickers by their displayed
 * text, presses OK, and confirms the alert that follows.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Process;
import android.os.UserManager;
import android.widget.NumberPicker;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultSetting;
import com.norlanex.link.purchase.AimingLinkPurchase.RequestBirthDateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseAgeTest extends LinkHostTestBase {
    /**
     * Read once when the class loads; births are given relative to it, so YEAR - 30 is an adult
     * and YEAR a child in any year.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    final List<Object> got = new ArrayList<>();

    Dialog birthDialog() throws Exception {
        // The dialog fragment may be added after the call that asked for it has returned, so this
        // waits for it.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    void pick(Dialog d, int id, String value) {
        NumberPicker p = d.findViewById(id);
        // A NumberPicker's value is the index of the displayed text, so the wanted text is turned
        // into its position.
        p.setValue(Arrays.asList(p.getDisplayedValues()).indexOf(value));
    }

    AlertDialog alert() {
        // The most recently created alert, whichever dialog created it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog a, int button) throws Exception {
        a.getButton(button).performClick();
        // Idles once, so work posted by the button's handler runs before the test goes on.
        waitFor(() -> true);
    }

    void chooseBirth(int year, int month) throws Exception {
        Dialog d = birthDialog();
        pick(d, R.id.linklib_fragment_dialog_birth_year_picker, "" + year);
        pick(d, R.id.linklib_fragment_dialog_birth_month_picker, "" + month);
        d.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).performClick();
        // The OK button raises a confirmation alert; its positive button submits the date.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    void awaitResult(Object expected) throws Exception {
        waitFor(() -> !got.isEmpty());
        // Exactly one result is expected per step; clearing lets the next step start from an empty
        // list.
        assertEquals(Arrays.asList(expected), got);
        got.clear();
    }

    void requestBirthDate() throws Exception {
        AimingLinkPurchase.requestBirthDate(activity, new AimingLinkPurchase.RequestBirthDateListener() {
            public void onSuccess(int year, int month) {
                // A success is logged as year and month, e.g. (YEAR - 30) + "/7" after
                // chooseBirth(YEAR - 30, 7).
                got.add(year + "/" + month);
            }

            public void onFailure(RequestBirthDateResult error, String message) {
                got.add(error);
            }
        });
    }

    @Test
    public void inputAgeRegistersTheDateThatRequestBirthDateReturns() throws Exception {
        requestToken();
        requestBirthDate();
        awaitResult(RequestBirthDateResult.ERROR_NOT_REGISTERED);
        AimingLinkPurchase.inputAge(activity, got::add);
        chooseBirth(YEAR - 30, 7);
        awaitResult(AvailableResultAge.REGISTERED);
        requestBirthDate();
        awaitResult((YEAR - 30) + "/7");
    }

    @Test
    public void checkAvailableBySettingFollowsServerSwitchThenRestrictedProfile() throws Exception {
        // No token is requested in this test; the setting check answers without one.
        AimingLinkPurchase.checkAvailableBySetting(activity, got::add);
        awaitResult(AvailableResultSetting.AVAILABLE);
        server.setPurchaseEnabled(false);
        AimingLinkPurchase.checkAvailableBySetting(activity, got::add);
        awaitResult(AvailableResultSetting.UNAVAILABLE_SERVER_SETTING);
        // The server is still switched off when this restriction is set, yet the
        // restricted-profile result is the one reported.
        shadowOf(activity.getSystemService(UserManager.class)).setUserRestriction(
                Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        AimingLinkPurchase.checkAvailableBySetting(activity, got::add);
        awaitResult(AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE);
    }

    @Test
    public void checkAvailableByAgeAsksTheBirthDateOnceThenAnAdultIsAvailable() throws Exception {
        requestToken();
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        chooseBirth(YEAR - 40, 1);
        awaitResult(AvailableResultAge.AVAILABLE);
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        awaitResult(AvailableResultAge.AVAILABLE);
    }

    @Test
    public void checkAvailableByAgeLetsAChildBuyOnlyWithConsent() throws Exception {
        requestToken();
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        // Born this year, so the consent alert naming "game items" is shown instead of a result.
        chooseBirth(YEAR, 1);
        waitFor(() -> alert().isShowing());
        assertEquals(activity.getString(R.string.linklib_age_confirm_message, "game items"),
                shadowOf(alert()).getMessage().toString());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        awaitResult(AvailableResultAge.AVAILABLE);
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        // Consent is not remembered: the second check shows the alert again.
        waitFor(() -> alert().isShowing());
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        // Refusing shows a second alert, and nothing is reported until that alert is dismissed
        // with its positive button.
        assertEquals(activity.getString(R.string.linklib_age_can_not_purchase, "game items"),
                shadowOf(alert()).getMessage().toString());
        assertTrue(got.isEmpty());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        awaitResult(AvailableResultAge.UNAVAILABLE_CHILD_WITHOUT_PARENT);
    }

    @Test
    public void birthDialogRejectsABlankYearAndCloseCancels() throws Exception {
        requestToken();
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        Dialog d = birthDialog();
        // Only the month is set and the year is left unset, so OK raises the invalid-date alert.
        pick(d, R.id.linklib_fragment_dialog_birth_month_picker, "5");
        d.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).performClick();
        assertEquals(activity.getString(R.string.linklib_birth_invalid_title), shadowOf(alert()).getTitle());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        // Dismissing that alert keeps the birth dialog open and reports nothing; only the close
        // button ends it, with UNAVAILABLE_CANCELED.
        assertTrue(d.isShowing());
        assertTrue(got.isEmpty());
        d.findViewById(R.id.linklib_fragment_dialog_birth_close_button).performClick();
        awaitResult(AvailableResultAge.UNAVAILABLE_CANCELED);
        assertFalse(d.isShowing());
    }

    @Test
    public void ageChecksReportOtherServerStatusesAsServerErrors() throws Exception {
        String token = requestToken();
        // Same base URL, but an access token the server was not built with; the link auth token is
        // set again after this re-initialization.
        AimingLinkGlobal.initialize("wrong-access-token", AimingLinkGlobal.getInstance().getLinkBaseUrl(), "game items");
        AimingLinkAuth.setLinkAuthToken(activity, token);
        // With the server rejecting the access token, both this check and inputAge report
        // ERROR_SERVER.
        AimingLinkPurchase.checkAvailableByAge(activity, got::add);
        awaitResult(AvailableResultAge.ERROR_SERVER);
        AimingLinkPurchase.inputAge(activity, got::add);
        chooseBirth(YEAR - 30, 7);
        awaitResult(AvailableResultAge.ERROR_SERVER);
    }

    @Test
    public void ageCallsThrowWithoutAToken() {
        // Without requestToken, all three calls throw at once instead of reaching the listener.
        AimingLinkPurchase.AvailableListenerAge l = got::add;
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.checkAvailableByAge(activity, l));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.inputAge(activity, l));
        assertThrows(IllegalStateException.class, this::requestBirthDate);
    }
}
