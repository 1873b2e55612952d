/*
 * Obtains a Facebook access token through the Facebook SDK and hands it to a ProviderCallback as a
 * FACEBOOK credential. login() starts the SDK login and registers the callback. The SDK's result
 * only arrives once the host activity forwards its activity results to onActivityResult, which
 * feeds the CallbackManager. On success a Graph "me" request runs, and the credential is delivered
 * when it completes. Cancel and error outcomes are reported as network errors whenever the device
 * is offline.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookProvider implements Provider {
	private final String tag = "LinkLib_Facebook";

	private final Activity activity;
	private final CallbackManager callbackManager;

	public FacebookProvider(Activity activity) {
		this.activity = activity;
		// The SDK is initialised before the CallbackManager is created, and again on each
		// construction.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * Without this forwarding the FacebookCallback registered in login never fires.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void login(final ProviderCallback listener) {
		// An empty list asks for login with no extra read permissions.
		LoginManager.getInstance().logInWithReadPermissions(activity, new ArrayList<String> ());
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult result) {
				// The id and name fetched here are only logged; the credential uses the token from
				// the login result itself.
				GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject user, GraphResponse graphResponse) {
							try {
								String accessToken = result.getAccessToken().getToken();
								AimingLinkLogger.info(tag, "Accesstoken received");

								if (user != null) {
									AimingLinkLogger.info(tag, "UserName = " + user.optString("name"));
									AimingLinkLogger.info(tag, "UserID = " + user.optString("id"));
								}

								listener.onSuccess(new ProviderCredential(ProviderType.FACEBOOK, accessToken));
							} catch (Exception e) {
								AimingLinkLogger.error(tag, "Exception: " + e.getMessage(), e);
							}

							// Runs after the callback whether or not onSuccess was reached, so the
							// SDK's login state is cleared each time.
							LoginManager.getInstance().logOut();
						}
					});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				AimingLinkLogger.info(tag, "Facebook login canceled!");
				// An offline cancel is reported as NETWORK_ERROR rather than CANCELED, which
				// LoginFlow shows as a network message.
				if (AimingLinkGlobal.isNetworkConnected(activity)) {
					listener.onError("facebook", ProviderCallback.ProviderError.CANCELED, "Facebook login canceled");
				} else {
					listener.onError("facebook", ProviderCallback.ProviderError.NETWORK_ERROR, "Network error!");
				}
			}

			@Override
			public void onError(FacebookException exception) {
				AimingLinkLogger.error(tag, "Facebook login failed error!", exception);
				if (AimingLinkGlobal.isNetworkConnected(activity)) {
					listener.onError("facebook", ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, exception.getMessage());
				} else {
					listener.onError("facebook", ProviderCallback.ProviderError.NETWORK_ERROR, exception.getMessage());
				}
			}
		});
	}
}
