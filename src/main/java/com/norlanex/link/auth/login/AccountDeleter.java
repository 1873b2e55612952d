/*
 * Deletes the current account on the link server and then wipes the local token. Two preconditions
 * are checked synchronously and throw before any request is sent. The asynchronous callback then
 * maps the outcome onto DeleteAccountListener. A 404 reply counts as success because the server no
 * longer has the account.
 */
package com.norlanex.link.auth.login;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountDeleter {
    /**
     * Deletes the account on the server and clears the locally stored link auth token.
     * Works only in debug mode.
     *
     * @param activity {@link android.app.Activity}
     * @param listener {@link AimingLinkAuth.DeleteAccountListener}
     */
    public static void deleteAccount(final Activity activity,
                                     final AimingLinkAuth.DeleteAccountListener listener) throws IllegalStateException {
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
        // The token check runs before the debug check, so a missing token reports that error even
        // when debug mode is off.
        if (TextUtils.isEmpty(linkAuthToken)) {
            throw new IllegalStateException("Required LinkAuthToken. " +
                    "You must call requestLinkAuthToken at first.");
        }
        if (!AimingLink.isDebugEnable()) {
            throw new IllegalStateException("This API is supported only in Debug mode.");
        }
        AuthApiFactory.create(
                AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .authAccountDelete(AimingLinkAuth.getLinkAuthToken(activity), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject, Response response) {
                clearLocalAccount();
            }

            @Override
            public void failure(RetrofitError error) {
                // Starts as UNKNOWN and only the NETWORK kind changes it; for example, an HTTP 500
                // falls through the switch and is reported as UNKNOWN with the error's message.
                AimingLinkAuth.DeleteAccountError ret = AimingLinkAuth.DeleteAccountError.UNKNOWN;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    ret = AimingLinkAuth.DeleteAccountError.NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    switch (error.getResponse().getStatus()) {
                        // account already gone on the server: clear locally
                        case 404:
                            // Returning here skips the failure call below, so only
                            // clearLocalAccount's callback fires.
                            clearLocalAccount();
                            return;
                    }
                }
                listener.onFailure(ret, error.getMessage());
            }

            // Makes one listener call: DISK if saving the token or deleting the old file throws,
            // otherwise onSuccess after both steps finish.
            private void clearLocalAccount() {
                try {
                    Storage storage = new Storage(activity);
                    storage.saveLinkAuthToken(null);
                    storage.deleteOldLinkDatFileIfExist();
                } catch (Exception e) {
                    listener.onFailure(AimingLinkAuth.DeleteAccountError.DISK, e.toString());
                    return;
                }
                listener.onSuccess();
            }
        });
    }
}
