/*
 * Runs the server side of the age check. check() fetches the user's stored child-age record with
 * the auth token and passes a successful PurchaseAge to the AgeCheckCallback. On HTTP 400 it
 * instead opens a birth-month dialog, posts the chosen year and month, and hands that response to
 * the callback as well. Failures on either request are mapped to AvailableResultAge values and
 * sent straight to the listener, so the callback only sees successful responses. Each path ends in
 * a single call to the callback or the listener, and the dialog path waits for the user's choice
 * first.
 */
package com.norlanex.link.purchase.flow;

import android.app.Activity;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApi;
import com.norlanex.link.purchase.dialog.BirthDialogFragment;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgeAvailabilityCheck {

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerAge listener;
    /**
     * Receives only successful server responses. onChildAge is used for check() and onPurchaseAge
     * for the posted birthday.
     */
    private final AgeCheckCallback callback;

    public AgeAvailabilityCheck(Activity activity, AimingLinkPurchase.AvailableListenerAge listener, AgeCheckCallback callback) {
        this.activity = activity;
        this.listener = listener;
        this.callback = callback;
    }

    void showConfirmDialog () {
        // The dialog is kept in a static field on BirthDialogFragment, so each call replaces the
        // reference held by any earlier dialog.
        BirthDialogFragment.instance = new BirthDialogFragment();
        BirthDialogFragment.BirthSelectListener birthSelectListener = new BirthDialogFragment.BirthSelectListener() {

            @Override
            public void onBirthChosen(int year, int month) {
                // A year of 0 is treated as cancellation, and nothing is sent to the server.
                if (year == 0) {
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.UNAVAILABLE_CANCELED);
                    return;
                }
                // 成人かチェック
                String token = AimingLinkAuth.getLinkAuthToken(activity);
                // A new API client is built for each request from the base URL currently held in
                // AimingLinkGlobal.
                PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                        .postPurchaseAges(new PurchaseAgesRequestBody(token, year, month), new Callback<PurchaseAge>() {
                    @Override
                    public void success(PurchaseAge purchaseAge, Response response) {
                        callback.onPurchaseAge(purchaseAge, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_NETWORK);
                        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                            // For the HTTP kind the error carries a response, so its status code
                            // can be read.
                            int statusCode = error.getResponse().getStatus();
                            // After a birthday is submitted, 400 and any status but 404 mean
                            // ERROR_SERVER. In check() a 400 opens this dialog instead.
                            if (statusCode == 400) {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_SERVER);
                            } else if (statusCode == 404) {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);
                            } else {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_SERVER);
                            }
                        } else {
                            // Retrofit kinds other than NETWORK and HTTP, such as conversion
                            // failures, end here.
                            listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_UNKNOWN);
                        }
                    }
                });
            }
        };
        BirthDialogFragment.instance.setListener(birthSelectListener);
        // No target fragment is set; only the request code RC_BIRTH_UI is recorded on the dialog.
        BirthDialogFragment.instance.setTargetFragment(null, AimingLink.RC_BIRTH_UI);
        // Shown through the Activity's framework FragmentManager with the tag "dialog".
        BirthDialogFragment.instance.show(activity.getFragmentManager(), "dialog");
    }

    public void check() {
        // The AimingLinkPurchase entry points reject an empty token before this check can run.
        String token = AimingLinkAuth.getLinkAuthToken(activity);
        // A 400 from this request is the cue to ask for a birthday, as handled in failure below.
        PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getPurchaseAgesChild(token, new Callback<PurchaseAge>() {
            @Override
            public void success(PurchaseAge childAgeResult, Response response) {
                callback.onChildAge(childAgeResult, response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_NETWORK);
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int statusCode = error.getResponse().getStatus();
                    if (statusCode == 400) {
                        // 400の場合は誕生日入力ダイアログを表示
                        showConfirmDialog();
                    } else if (statusCode == 404) {
                        listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);
                    } else {
                        listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_SERVER);
                    }
                } else {
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_UNKNOWN);
                }
            }
        });
    }

    /**
     * Lets the owner decide what a PurchaseAge means, keeping this class limited to requests and
     * error mapping.
     */
    interface AgeCheckCallback {
        void onChildAge(PurchaseAge childAgeResult, Response response);
        void onPurchaseAge(PurchaseAge purchaseAgeResult, Response response);
    }
}
