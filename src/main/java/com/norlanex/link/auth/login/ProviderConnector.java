/*
 * Links a third-party login provider to the current link auth token in two stages. The constructor
 * refuses to build without a stored token. connect() runs the provider's login and saves the
 * resulting credential, and postConnection then sends the token, provider key, user id and access
 * token to the link server. Provider and server failures are translated into ConnectError values
 * for the ConnectCallback. postConnection is public and takes a forceLogin flag, so the same
 * instance can resend with the saved credential.
 */
package com.norlanex.link.auth.login;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.R;
import com.norlanex.link.auth.ActivityResultDispatcher;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.ProviderCallback;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.request.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProviderConnector {
    /**
     * Stays null until the provider login succeeds; postConnection reads its userId and accessToken.
     */
    private ProviderCredential credential;
    /**
     * Used for reading the stored token, looking up the provider and resolving error strings.
     */
    private Activity activity;
    /**
     * Selects the provider to log in with, and its key is sent to the server in postConnection.
     */
    private ProviderType providerType;
    /**
     * Each login error and each server reply in this class produces one call on this callback.
     */
    private ConnectCallback listener;

    /**
     * callback for Connector
     */
    public interface ConnectCallback {
        /**
         * on success
         *
         * @param credential credential info
         */
        void onSuccess(ProviderCredential credential);

        /**
         * on failed
         *
         * @param which the connector that failed
         * @param error the reason of the failure
         */
        void onFailure(ProviderConnector which, ConnectError error);
    }

    /**
     * {@link ConnectCallback#onFailure(ProviderConnector, ConnectError)}
     */
    public enum ConnectError {
        /**
         * no error
         */
        NOERROR,

        /**
         * network error
         */
        NETWORK,

        /**
         * authentication error
         */
        LOGIN,

        /**
         * authentication cancelled
         */
        LOGIN_CANCELED,

        /**
         * duplicated cannot retry
         */
        DUPLICATED_CAN_NOT_RETRY,

        /**
         * duplicated retry okay
         */
        DUPLICATED_RETRY_OK,

        /**
         * no get account permission 1
         */
        NO_GET_ACCOUNTS_PERMISSION_1,

        /**
         * no get account permission 2
         */
        NO_GET_ACCOUNTS_PERMISSION_2,

        /**
         * unknown error 2
         */
        UNKNOWN_2,

        /**
         * unknown error 3
         */
        UNKNOWN_3,
        ;

        /**
         * get error message
         *
         * @param activity current activity
         * @return resource message
         */
        public String getMessage(Activity activity) {
            int id;
            // Maps each error to a string resource. UNKNOWN_2 has no case of its own and takes the
            // default unknown_002 text, while LOGIN shows the unknown_001 text.
            switch (this) {
                case NOERROR:
                    id = R.string.linklib_connect_success;
                    break;
                case NETWORK:
                    id = R.string.linklib_connect_error_network;
                    break;
                case LOGIN:
                    id = R.string.linklib_connect_error_unknown_001;
                    break;
                case LOGIN_CANCELED:
                    id = R.string.linklib_connect_error_cancel;
                    break;
                case DUPLICATED_CAN_NOT_RETRY:
                    id = R.string.linklib_connect_error_duplicated;
                    break;
                case DUPLICATED_RETRY_OK:
                    id = R.string.linklib_connect_confirm_force_message;
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_1:
                    id = R.string.linklib_error_no_get_accounts_permission_1;
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_2:
                    id = R.string.linklib_error_no_get_accounts_permission_2;
                    break;
                case UNKNOWN_3:
                    id = R.string.linklib_connect_error_unknown_003;
                    break;
                default:
                    id = R.string.linklib_connect_error_unknown_002;
            }
            return activity.getString(id);
        }
    }

    /**
     * constructor
     *
     * @param activity      current activity
     * @param providerType  provider type
     * @param cb            {@link ConnectCallback}
     * @throws Exception if no link auth token is stored
     */
    public ProviderConnector(Activity activity, ProviderType providerType, ConnectCallback cb)
            throws Exception {
        // The token is checked only here. postConnection reads it from storage again at send time,
        // so if the stored token changes in between, the newer one is sent.
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
        if (TextUtils.isEmpty(linkAuthToken)) {
            // A plain checked Exception, so callers must catch or declare it.
            throw new Exception("Required LinkAuthToken. " +
                    "You must call requestLinkAuthToken at first.");
        }
        // Fields are assigned only after the token check passes.
        this.activity = activity;
        this.providerType = providerType;
        this.listener = cb;
    }

    /**
     * connection use connecting provider
     */
    public void connect() {
        // The provider is looked up from ActivityResultDispatcher by type, and its login reports
        // back asynchronously through the callback below.
        ActivityResultDispatcher.getProvider(activity, providerType).login(new ProviderCallback() {
            @Override
            public void onSuccess(ProviderCredential credential) {
                // The credential is kept on the instance so that postConnection(false), the first
                // attempt, and any later forced postConnection(true) send the same user id and
                // access token.
                ProviderConnector.this.credential = credential;
                postConnection(false);
            }

            @Override
            public void onError(String which, ProviderCallback.ProviderError error,
                                String errorMessage) {
                // CANCELED maps to LOGIN_CANCELED and CAN_NOT_GET_ACCESS_TOKEN maps to LOGIN. Both
                // GET_ACCOUNTS permission errors keep their number. Any other provider error is
                // reported as NETWORK.
                switch (error) {
                    case CANCELED:
                        listener.onFailure(ProviderConnector.this,
                                ConnectError.LOGIN_CANCELED);
                        break;
                    case CAN_NOT_GET_ACCESS_TOKEN:
                        listener.onFailure(ProviderConnector.this,
                                ConnectError.LOGIN);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_1:
                        listener.onFailure(ProviderConnector.this,
                                ConnectError.NO_GET_ACCOUNTS_PERMISSION_1);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_2:
                        listener.onFailure(ProviderConnector.this,
                                ConnectError.NO_GET_ACCOUNTS_PERMISSION_2);
                        break;
                    default:
                        listener.onFailure(ProviderConnector.this,
                                ConnectError.NETWORK);
                }
            }
        });
    }

    /**
     * post connection
     *
     * @param forceLogin is force connection okay
     */
    public void postConnection(boolean forceLogin) {
        // The request carries the token freshly loaded from storage, the provider key, the saved
        // credential's userId and accessToken, and the forceLogin flag.
        AuthApiFactory.create(
                AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .postAuthConnections(
                new ConnectProviderRequestBody(
                        AimingLinkAuth.getLinkAuthToken(activity),
                        providerType.getKey(),
                        credential.userId,
                        credential.accessToken,
                        null,
                        forceLogin
                ),
                new Callback<LinkAuthToken>() {
                    @Override
                    public void success(LinkAuthToken linkAuthToken, Response response) {
                        // The returned LinkAuthToken body is not used; the caller gets back the
                        // credential that was just connected.
                        listener.onSuccess(credential);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ConnectError retValue;
                        // UNKNOWN_2 is the fallback for error kinds other than NETWORK and HTTP,
                        // and for HTTP statuses without a case, for example 403 or 503.
                        retValue = ConnectError.UNKNOWN_2;

                        // The kind is checked first, and the status is read only for HTTP errors.
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            retValue = ConnectError.NETWORK;
                        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                            switch (error.getResponse().getStatus()) {
                                case 409:
                                    // A 409 means the provider account is already linked, and the
                                    // body's error content decides the result. Exactly
                                    // "auth/account_already_used", ignoring case, gives
                                    // DUPLICATED_CAN_NOT_RETRY; any other content gives
                                    // DUPLICATED_RETRY_OK.
                                    ErrorResponse response =
                                            (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                                    retValue = response.getErrorContent()
                                            .equalsIgnoreCase(
                                                    "auth/account_already_used"
                                            ) ? ConnectError.DUPLICATED_CAN_NOT_RETRY
                                            : ConnectError.DUPLICATED_RETRY_OK;
                                    break;
                                // 404, 400 and 500 all become UNKNOWN_3, which shows the
                                // unknown_003 text.
                                case 404:
                                    retValue = ConnectError.UNKNOWN_3;
                                    break;
                                case 400:
                                    retValue = ConnectError.UNKNOWN_3;
                                    break;
                                case 500:
                                    retValue = ConnectError.UNKNOWN_3;
                                    break;
                            }
                        }
                        // Every failure path reaches this line, so each failed request produces
                        // one onFailure call.
                        listener.onFailure(ProviderConnector.this, retValue);
                    }
                }
        );
    }
}
