/*
 * Supplies a link auth token to a LinkAuthTokenListener. It prefers the token in local storage and
 * otherwise asks the link server for a new one. fetchOrLoad decides synchronously, while
 * fetchFromServer completes through a Retrofit callback and saves a non-blank token before
 * reporting it. Each path in this code ends in one onSuccess or one onFailure call.
 */
package com.norlanex.link.auth.login;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;
import com.norlanex.link.common.TextHelper;
import com.norlanex.link.common.request.CommonRequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LinkAuthTokenFetcher {
    /**
     * Returns the stored link auth token, or fetches a new one from the server.
     *
     * @param activity activity
     * @param listener token callback
     */
    public static void fetchOrLoad(
            final Activity activity,
            AimingLinkAuth.LinkAuthTokenListener listener) {
        Storage storage = new Storage(activity);
        String linkAuthToken = storage.loadLinkAuthToken();
        // A null or empty stored token counts as absent and triggers a server request.
        if (linkAuthToken != null && linkAuthToken.length() > 0) {
            listener.onSuccess(linkAuthToken);
        } else {
            fetchFromServer(activity, listener);
        }
    }

    /**
     * Fetches a new link auth token from the server and stores it.
     *
     * @param activity activity
     * @param listener token callback
     */
    private static void fetchFromServer(
            final Activity activity,
            final AimingLinkAuth.LinkAuthTokenListener listener) {
        AuthApiFactory.create(
                AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getLinkAuthToken(new CommonRequestBody(),
                new Callback<LinkAuthToken>() {
                    @Override
                    public void success(LinkAuthToken obj, Response response) {
                        // A blank token is reported as INVALID_RESPONSE and is never written to
                        // storage.
                        if (TextHelper.isBlank(obj.getToken())) {
                            listener.onFailure(
                                    AimingLinkAuth.LinkAuthTokenError.INVALID_RESPONSE,
                                    "Invalid link auth token!");
                        } else {
                            try {
                                Storage storage = new Storage(activity);
                                // The token is stored before onSuccess, so a later fetchOrLoad
                                // returns this cached value instead of contacting the server
                                // again.
                                storage.saveLinkAuthToken(obj.getToken());
                            } catch (Exception e) {
                                listener.onFailure(AimingLinkAuth.LinkAuthTokenError.DISK,
                                        e.toString());
                                // Returning here means a token that could not be persisted is
                                // never reported as a success.
                                return;
                            }
                            listener.onSuccess(obj.getToken());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Error mapping works like this: NETWORK kind gives NETWORK, HTTP 503
                        // gives API, and any other HTTP status or error kind (for example HTTP
                        // 500) gives UNKNOWN.
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            listener.onFailure(
                                    AimingLinkAuth.LinkAuthTokenError.NETWORK,
                                    error.getMessage());
                        } else if (error.getKind() == RetrofitError.Kind.HTTP &&
                                error.getResponse().getStatus() == 503) {
                            listener.onFailure(AimingLinkAuth.LinkAuthTokenError.API,
                                    error.getMessage());
                        } else {
                            listener.onFailure(AimingLinkAuth.LinkAuthTokenError.UNKNOWN,
                                    error.getMessage());
                        }
                    }
                });
    }
}
