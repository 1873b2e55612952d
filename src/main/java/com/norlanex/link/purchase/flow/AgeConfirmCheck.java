/*
 * Turns the server's age result into an availability answer. check() runs AgeAvailabilityCheck and
 * routes both kinds of success response into handleAge. An adult is reported AVAILABLE at once. A
 * child sees a confirmation dialog, where Yes reports AVAILABLE and No shows a second notice whose
 * dismissal reports UNAVAILABLE_CHILD_WITHOUT_PARENT. Network and server errors reach the listener
 * directly from AgeAvailabilityCheck.
 */
package com.norlanex.link.purchase.flow;

import android.app.Activity;
import android.graphics.Color;

import com.norlanex.link.R;
import com.norlanex.link.common.AlertDialogHelper;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.model.PurchaseAge;

import retrofit.client.Response;

public class AgeConfirmCheck {

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerAge listener;

    public AgeConfirmCheck(Activity activity, AimingLinkPurchase.AvailableListenerAge listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void handleAge(PurchaseAge age) {
        // The same rule applies whether the age came from the stored record or from a birthday
        // just entered.
        if (age.isChild()) {
            showConfirmDialog();
        } else {
            listener.onResult(AimingLinkPurchase.AvailableResultAge.AVAILABLE);
        }
    }

    private void showConfirmDialog() {
        final String itemName = AimingLinkGlobal.getInstance().getItemDisplayName();
        // The configured item display name is inserted into the localized message, and also into
        // the refusal message below.
        String messageForConfirm = activity.getString(R.string.linklib_age_confirm_message, itemName);

        AlertDialogHelper.show(activity,
                R.string.linklib_age_confirm_title,
                messageForConfirm,
                R.string.linklib_yes,
                R.string.linklib_no,
                new AlertDialogHelper.ConfirmDialogListener() {

                    @Override
                    public void onConfirm() {
                        // After a child confirms, purchasing is reported as available.
                        listener.onResult(AimingLinkPurchase.AvailableResultAge.AVAILABLE);
                    }

                    @Override
                    public void onCancel() {
                        String message = activity.getString(R.string.linklib_age_can_not_purchase, itemName);
                        String title = activity.getString(R.string.linklib_age_confirm_title);
                        // The refusal notice has only a cancel handler, so the result is sent when
                        // the user dismisses it.
                        AlertDialogHelper.show(activity, title, message, new AlertDialogHelper.CancelListener() {
                            @Override
                            public void onCancel() {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.UNAVAILABLE_CHILD_WITHOUT_PARENT);
                            }
                        });
                    }

                },
                Color.RED);
    }

    public void check() {
        // The stored child record and the result of a freshly posted birthday are handled the same
        // way.
        AgeAvailabilityCheck check = new AgeAvailabilityCheck(activity, listener, new AgeAvailabilityCheck.AgeCheckCallback() {
            @Override
            public void onChildAge(PurchaseAge childAgeResult, Response response) {
                handleAge(childAgeResult);
            }

            @Override
            public void onPurchaseAge(PurchaseAge purchaseAgeResult, Response response) {
                handleAge(purchaseAgeResult);
            }
        });
        check.check();
    }
}
