/*
 * Signs a user in through an external provider, then exchanges that provider's token for a link
 * auth token from the link server. login() asks the provider from ActivityResultDispatcher for
 * credentials. On success it stores them in the credentials field and calls lookupAuthConnection,
 * which posts them with Retrofit. A server reply is saved to Storage before the ResultListener
 * hears onSuccess. Provider errors, HTTP or network failures and storage exceptions are each
 * mapped to a FailureReason and passed to onError.
 */
package com.norlanex.link.auth.login;

import android.app.Activity;

import com.norlanex.link.R;
import com.norlanex.link.auth.ActivityResultDispatcher;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.ProviderCallback;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFlow {
	/**
	 * Every value is turned into user text by getMessage; UNKNOWN_5 has no case of its own and
	 * uses the default string.
	 */
	public enum FailureReason {
		NETWORK,
		LOGIN_CANCELED,
		LOGIN,
		LINK_USER_NOT_FOUND,

		DISK,

		NO_GET_ACCOUNTS_PERMISSION_1,
		NO_GET_ACCOUNTS_PERMISSION_2,

		UNKNOWN_5;

		/**
		 * Picks a string resource for this reason and resolves it with the given activity. Any
		 * value without a case, currently only UNKNOWN_5, falls to the default resource.
		 */
		public String getMessage(Activity activity) {
			int resId;
			switch (this) {
				case NETWORK:
					resId = R.string.linklib_restore_error_network;
					break;
				case LOGIN_CANCELED:
					resId = R.string.linklib_restore_error_cancel;
					break;
				case LOGIN:
					resId = R.string.linklib_restore_error_unknown_006;
					break;
				case LINK_USER_NOT_FOUND:
					resId = R.string.linklib_restore_error_link_user_not_found;
					break;

				case DISK:
					resId = R.string.linklib_restore_error_unknown_004;
					break;

				case NO_GET_ACCOUNTS_PERMISSION_1:
					resId = R.string.linklib_error_no_get_accounts_permission_1;
					break;

				case NO_GET_ACCOUNTS_PERMISSION_2:
					resId = R.string.linklib_error_no_get_accounts_permission_2;
					break;

				default:
					resId =  R.string.linklib_restore_error_unknown_005;
			}

			return activity.getString(resId);
		}
	}

	public interface ResultListener {
		public void onSuccess(String linkAuthToken);
		public void onError(FailureReason reason, String message);
	}

	private final Activity activity;
	private final ProviderType providerType;
	private final ResultListener listener;

	/**
	 * Null until the provider's success callback fills it, so lookupAuthConnection must only run
	 * after that callback, as login arranges.
	 */
	private ProviderCredential credentials;

	public LoginFlow(Activity activity, ProviderType providerType, ResultListener listener) {
		this.activity = activity;
		this.providerType = providerType;
		this.listener = listener;
	}

	/**
	 * Builds a fresh API client for the configured link base URL and sends the provider key,
	 * access token and secret. The answer comes back on the Retrofit callback below, not on this
	 * call's return.
	 */
	private void lookupAuthConnection() {
		AuthAPIsService apis = AuthApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl());

		Map<String, String> params = new HashMap<String, String>();
		params.put("provider", providerType.getKey());
		params.put("provider_access_token", credentials.accessToken);
		// Twitter credentials carry a secret via setAccessTokenSecret; the Facebook and Google
		// providers shown never set one.
		params.put("provider_access_token_secret", credentials.accessTokenSecret);

		apis.getAuthConnectionLookup(params, new Callback<LinkAuthToken>() {
			@Override
			public void success(LinkAuthToken linkAuthToken, Response response) {
				// The flag is read before it is overwritten so the catch block can put it back if
				// saving fails.
				boolean isFirstTimeLaunch = AimingLinkGlobal.isFirstTimeLaunch(activity);

				// Clearing the first-launch flag and saving the token form one step: if either
				// throws, the flag is restored and DISK is reported instead of success.
				try {
					AimingLinkGlobal.saveFirstTimeLaunch(activity, false);
					Storage storage = new Storage(activity);

					storage.saveLinkAuthToken(linkAuthToken.getToken());
				} catch (Exception e) {
					// Only restores a true flag. Example: first launch, saveLinkAuthToken throws,
					// the flag goes back to true; on a later launch it was already false and stays
					// false.
					if (isFirstTimeLaunch) {
						AimingLinkGlobal.saveFirstTimeLaunch(activity, true);
					}

					listener.onError(FailureReason.DISK, e.toString());
					return;
				}

				listener.onSuccess(linkAuthToken.getToken());
			}

			@Override
			public void failure(RetrofitError error) {
				FailureReason failureReason = FailureReason.UNKNOWN_5;
				// Example: no connection gives NETWORK, HTTP 404 gives LINK_USER_NOT_FOUND, and
				// HTTP 500 or a conversion error keeps UNKNOWN_5.
				if (error.getKind() == RetrofitError.Kind.NETWORK) {
					failureReason = FailureReason.NETWORK;
				} else if (error.getKind() == RetrofitError.Kind.HTTP
						&& error.getResponse().getStatus() == 404) {
					failureReason = FailureReason.LINK_USER_NOT_FOUND;
				}

				listener.onError(failureReason, error.getMessage());
			}
		});
	}

	public void login() {
		ActivityResultDispatcher.getProvider(activity, providerType).login(new ProviderCallback() {
			@Override
			public void onSuccess(ProviderCredential credentials) {
				LoginFlow.this.credentials = credentials;
				LoginFlow.this.lookupAuthConnection();
			}

			@Override
			public void onError(String provider, ProviderError error, String errorDesc) {
				// CANCELED becomes LOGIN_CANCELED and CAN_NOT_GET_ACCESS_TOKEN becomes LOGIN.
				// NETWORK_ERROR and any other provider error not listed are reported as NETWORK.
				switch (error) {
					case NO_GET_ACCOUNTS_PERMISSION_1:
						listener.onError(FailureReason.NO_GET_ACCOUNTS_PERMISSION_1, errorDesc);
						break;

					case NO_GET_ACCOUNTS_PERMISSION_2:
						listener.onError(FailureReason.NO_GET_ACCOUNTS_PERMISSION_2, errorDesc);
						break;

					case CANCELED:
						listener.onError(FailureReason.LOGIN_CANCELED, errorDesc);
						break;

					case CAN_NOT_GET_ACCESS_TOKEN:
						listener.onError(FailureReason.LOGIN, errorDesc);
						break;

					default:
						listener.onError(FailureReason.NETWORK, errorDesc);
						break;
				}
			}
		});
	}
}
