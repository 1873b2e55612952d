package com.norlanex.link.purchase.flow;

import android.app.Activity;

import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.model.PurchaseAge;

import retrofit.client.Response;

/**
 * Asks for the birth year and month in the birth dialog and registers them on the server.
 */
public class AgeInputFlow {

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerAge listener;

    public AgeInputFlow(Activity activity, AimingLinkPurchase.AvailableListenerAge listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Cancels and failures are reported by AgeAvailabilityCheck; a registered date ends with
     * REGISTERED.
     */
    public void start() {
        new AgeAvailabilityCheck(activity, listener, new AgeAvailabilityCheck.AgeCheckCallback() {
            @Override
            public void onChildAge(PurchaseAge childAgeResult, Response response) {
            }

            @Override
            public void onPurchaseAge(PurchaseAge purchaseAgeResult, Response response) {
                listener.onResult(AimingLinkPurchase.AvailableResultAge.REGISTERED);
            }
        }).showConfirmDialog();
    }
}
