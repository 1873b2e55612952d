/*
 * Fetches the user's birth year and month tied to the activity's Link auth token and hands the
 * outcome to one listener. requestBirthdate sends a single asynchronous request through
 * PurchaseApi, and the Retrofit callback turns the reply or error into one onSuccess or onFailure
 * call.
 */
package com.norlanex.link.purchase.flow;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApi;
import com.norlanex.link.purchase.model.PurchaseBirthdate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BirthdateRequester {
    private final AimingLinkPurchase.RequestBirthDateListener listener;
    private final Activity activity;

    public BirthdateRequester(Activity activity, AimingLinkPurchase.RequestBirthDateListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Returns at once. The listener is called later from the Retrofit callback, not from inside
     * this method.
     */
    public void requestBirthdate() {
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
        PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).getAgeBirthdate(linkAuthToken, new Callback<PurchaseBirthdate>() {
            public void success(PurchaseBirthdate model, Response response) {
                int year = model.getYear();
                int month = model.getMonth();
                // A zero or negative year or month counts as a bad server reply. For example, year
                // 1990 with month 0 gives ERROR_SERVER rather than onSuccess.
                if (year <= 0 || month <= 0) {
                    listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_SERVER,
                            "Invalid year or month");
                } else {
                    listener.onSuccess(year, month);
                }
            }

            public void failure(RetrofitError retrofitError) {
                // Error kinds map as follows: NETWORK gives ERROR_NETWORK; HTTP 400 gives
                // ERROR_NOT_REGISTERED, 404 gives ERROR_LINK_USER_NOT_FOUND, and any other HTTP
                // status gives ERROR_SERVER; every other kind gives ERROR_UNKNOWN.
                if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                    listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_NETWORK, retrofitError.getMessage());
                } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                    if (retrofitError.getResponse().getStatus() == 400) {
                        listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_NOT_REGISTERED, retrofitError.getMessage());
                    } else if (retrofitError.getResponse().getStatus() == 404) {
                        listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_LINK_USER_NOT_FOUND, retrofitError.getMessage());
                    } else {
                        listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_SERVER, retrofitError.getMessage());
                    }
                } else {
                    listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_UNKNOWN, retrofitError.getMessage());
                }
            }
        });
    }
}
