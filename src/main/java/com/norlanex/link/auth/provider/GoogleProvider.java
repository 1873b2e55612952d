/*
 * Gets a Google OAuth token for the plus.me scope and reports it, with the user's id and display
 * name, to the static pendingListener. login() stores the listener, then either requests
 * GET_ACCOUNTS or opens the account picker. The host must forward activity results to
 * onActivityResult, which connects a GoogleApiClient for the chosen account or retries after a
 * resolution. onConnected runs the token fetch in an AsyncTask and reports on the UI thread. The
 * resolutionPending and connectRequested flags keep onConnectionFailed from reacting to connects
 * it did not start or while a resolution is showing.
 */
package com.norlanex.link.auth.provider;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Order: GET_ACCOUNTS permission, account picker (9002), API client connect for that account, then
 * a token fetch on a background thread. Failed connects and token consent go through resolution
 * (9001).
 */
public class GoogleProvider
		implements Provider, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Static, so it is shared by every instance and each login call replaces the previous
	 * listener.
	 */
	public static ProviderCallback pendingListener;

	private final Activity activity;
	private GoogleApiClient apiClient;

	/**
	 * onConnectionFailed acts only when connectRequested is true and resolutionPending is false;
	 * both are reset around each resolution attempt.
	 */
	private boolean resolutionPending = false,
					connectRequested = false;

	public GoogleProvider(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns true only on SUCCESS. For a user-resolvable error it also shows the service's error
	 * dialog with request code 9003, which onActivityResult does not handle.
	 */
	public static boolean isPlayServicesAvailable(Activity activity) {
		final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

		// Check that Google Play services is available
		int result = availability.isGooglePlayServicesAvailable(activity);
		// If Google Play services is available
		if (result == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (availability.isUserResolvableError(result)) {
				// we can recover from this.
				availability.getErrorDialog(activity, result, 9003).show();
			} else {
				// we can't do anything about this
				AimingLinkLogger.info("LinkLib_Google", "This device is not supported.");
			}

			return false;
		}
	}

	/**
	 * Lists only "com.google" accounts and always shows the picker, even when just one account
	 * exists.
	 */
	public static void launchAccountPicker(Activity activity) {
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null,
				null, null, null);
		activity.startActivityForResult(intent, 9002/**Account Picker request code*/);
	}

	/**
	 * Builds a new client on each call, replacing any earlier one. The connection result comes
	 * back on onConnected or onConnectionFailed.
	 */
	private void connectWithAccount(String accountName) {
		apiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.setAccountName(accountName)
				.build();

		connectRequested = true;
		apiClient.connect();
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9001 /* Play Service reconnection */) {
			// The pending flag is cleared so a later failure can start another resolution; after OK
			// the connect below is one this class started.
			connectRequested = resultCode == Activity.RESULT_OK;
			resolutionPending = false;
			if (resultCode == Activity.RESULT_OK) {
				apiClient.connect();

			} else {
				pendingListener.onError("google", ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, "requestCode" + requestCode + " has failed with resultCode=" + resultCode);
			}
		} else if (requestCode == 9002 /**Account Picker request*/) {
			// A cancelled picker can deliver null data, so getStringExtra throws a
			// NullPointerException and is reported as CANCELED. Data without an account name is
			// ignored and the listener is not called.
			try {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					AimingLinkLogger.info("LinkLib_Google", "Account Name = " + accountName);
					connectWithAccount(accountName);
				}
			} catch (RuntimeException ex) {
				pendingListener.onError("google", ProviderCallback.ProviderError.CANCELED, "Account not be selected!");
				AimingLinkLogger.error("LinkLib_Google", "Account not selected", ex);
			}
		}
	}

	@Override
	public void login(ProviderCallback listener) {
		pendingListener = listener;

		// When permission is missing this method only requests it and does not open the picker.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			AimingLinkGlobal.requestGetAccountsPermissionIfNeeded(activity);
		}
		else {
			launchAccountPicker(activity);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The token starts empty and is filled in on the background thread before being reported.
		final ProviderCredential credential = new ProviderCredential(ProviderType.GOOGLE, "");
		new AsyncTask<String, Object, ProviderCallback.ProviderError>() {
			// Returns SUCCESS with the credential filled in, or an error chosen by connectivity if
			// anything throws. It returns null when fetchToken started a consent screen.
			protected ProviderCallback.ProviderError resolveCredential(String... params) {
				ProviderCallback.ProviderError error = null;
				try {
					Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
					credential.userId = currentPerson.getId();
					credential.displayName = currentPerson.getDisplayName();
					String token = fetchToken();
					if (token != null) {
						//noinspection deprecation
						GoogleAuthUtil.clearToken(activity, token);
						credential.accessToken = token;
						error = ProviderCallback.ProviderError.SUCCESS;
					}
				} catch (Exception e) {
					if (AimingLinkGlobal.isNetworkConnected(activity)) {
						error = ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN;
					} else {
						error = ProviderCallback.ProviderError.NETWORK_ERROR;
					}
				}
				return error;
			}

			// Uses the account the connected client signed in with, so it needs apiClient to be
			// connected.
			protected String fetchToken() throws Exception {
				String token = null;
				try {
					String accountName = Plus.AccountApi.getAccountName(apiClient);
					//noinspection deprecation
					token = GoogleAuthUtil.getToken(activity, accountName,
							"oauth2:https://www.googleapis.com/auth/plus.me");
				} catch (UserRecoverableAuthException e) {
					AimingLinkLogger.error("LinkLib_Google", "Exception when get google auth token: UserRecoverableAuthException", e);
					// Returns null after starting the consent screen; its result (9001) connects again.
					activity.startActivityForResult(e.getIntent(), 9001);
				}
				return token;
			}

			protected void notifyResult(ProviderCallback.ProviderError error) {
				// A null error means consent is pending; it is only logged, and the later 9001
				// result reconnects and reaches onConnected again.
				if (pendingListener != null && error != null) {
					switch (error) {
						case SUCCESS:
							pendingListener.onSuccess(credential);
							break;

						case NETWORK_ERROR:
							pendingListener.onError("google", ProviderCallback.ProviderError.NETWORK_ERROR, "Network error");
							break;

						default:
							pendingListener.onError("google", ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, "Cannot get access token");
							break;
					}
				} else {
					AimingLinkLogger.error("LinkLib_Google", "Got provider user: Error = " + error);
				}
			}

			@Override
			protected ProviderCallback.ProviderError doInBackground(String... params) {
				return resolveCredential(params);
			}

			@Override
			protected void onPostExecute(ProviderCallback.ProviderError error) {
				notifyResult(error);
			}
		}.execute();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		final ProviderCallback listener = pendingListener;
		// Example: a failure while the resolution screen is up, or on a connect this class did not
		// flag, is ignored.
		if (!resolutionPending && connectRequested) {
			connectRequested = false;

			if (connectionResult.hasResolution()) {
				try {
					resolutionPending = true;
					connectionResult.startResolutionForResult(activity, 9001);
				} catch (IntentSender.SendIntentException e) {
					resolutionPending = false;
					connectRequested = true;
					apiClient.connect();
				}
			} else {
				// With no resolution possible, connectivity decides between NETWORK_ERROR and
				// CAN_NOT_GET_ACCESS_TOKEN.
				if (AimingLinkGlobal.isNetworkConnected(activity)) {
					listener.onError("google", ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, "Cannot resolvable");
				} else {
					listener.onError("google", ProviderCallback.ProviderError.NETWORK_ERROR, "Cannot resolvable");
				}
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		apiClient.connect();
	}
}
