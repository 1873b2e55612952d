/*
 * Decides whether purchasing is allowed, first by a device setting and then by the server's
 * setting. On API 18 and above, check() reads the user restrictions and stops with
 * UNAVAILABLE_RESTRICTED_PROFILE when DISALLOW_MODIFY_ACCOUNTS is set. Otherwise, and on older
 * devices, it asks the server for the purchase status. An enabled status gives AVAILABLE and a
 * disabled one gives UNAVAILABLE_SERVER_SETTING. Request failures map to ERROR_NETWORK,
 * ERROR_SERVER or ERROR_UNKNOWN, and the listener is called once per check.
 */
package com.norlanex.link.purchase.flow;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApi;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingAvailabilityCheck {

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerSetting listener;

    public SettingAvailabilityCheck(Activity activity, AimingLinkPurchase.AvailableListenerSetting listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void queryStatus() {
        // The status request carries no auth token, so this check works before sign-in.
        PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getPurchaseStatus(new Callback<PurchaseStatus>() {
            @Override
            public void success(PurchaseStatus purchaseStatus, Response response) {
                if (purchaseStatus.isEnabled()) {
                    listener.onResult(AimingLinkPurchase.AvailableResultSetting.AVAILABLE);
                } else {
                    listener.onResult(AimingLinkPurchase.AvailableResultSetting.UNAVAILABLE_SERVER_SETTING);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The default covers every Retrofit kind other than NETWORK and HTTP, such as
                // conversion failures.
                AimingLinkPurchase.AvailableResultSetting resultSetting = AimingLinkPurchase.AvailableResultSetting.ERROR_UNKNOWN;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    resultSetting = AimingLinkPurchase.AvailableResultSetting.ERROR_NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP){
                    // Any HTTP status, 4xx or 5xx, is reported as a server error here.
                    resultSetting = AimingLinkPurchase.AvailableResultSetting.ERROR_SERVER;
                }
                listener.onResult(resultSetting);
            }
        });
    }

    public void check() {
        // APIレベルによってチェック処理を変更
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AimingLinkLogger.info("LinkLib", "Check Restricted Profile (API Level >= 18)");
            UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
            Bundle restrictions = userManager.getUserRestrictions();
            // A missing key defaults to false, which counts as an unrestricted profile.
            boolean status = restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
            if (!status) {
                AimingLinkLogger.info("LinkLib", "Non RestrictedProfile");
            } else {
                AimingLinkLogger.info("LinkLib", "RestrictedProfile");
                listener.onResult(AimingLinkPurchase.AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE);
                // Returning here skips the server query, so the listener gets exactly one result.
                return;
            }
        }

        queryStatus();
    }

}
