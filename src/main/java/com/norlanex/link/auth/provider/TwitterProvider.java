/*
 * Signs in with Twitter through Fabric's TwitterAuthClient and reports the session's token and
 * secret as a TWITTER credential. The constructor reads the consumer key and secret from manifest
 * meta-data and initialises Fabric. login() creates the auth client and starts authorisation. The
 * host activity must forward activity results to onActivityResult so the client's callback fires.
 * Failures are split into network, cancel and token errors.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class TwitterProvider implements Provider {
	private final String tag = "LinkLib_Twitter";

	private final Activity activity;
	/**
	 * Null until the first login, so onActivityResult ignores any results arriving before then.
	 */
	private TwitterAuthClient twitterClient;

	public TwitterProvider(Activity activity) {
		this.activity = activity;
		// A missing meta-data bundle or any setup exception is only logged; Fabric is then left
		// without the Twitter kit, and the listener is not told.
		try {
			ApplicationInfo appsInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle aBundle = appsInfo.metaData;

			String consumerKey = aBundle.getString("com.norlanex.link.TwitterKey");

			String consumerSecret = aBundle.getString("com.norlanex.link.TwitterSecret");
			TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
			Fabric.with(this.activity, new Twitter(authConfig));
		} catch (Exception e) {
			AimingLinkLogger.error(tag, Arrays.toString(e.getStackTrace()));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (twitterClient != null) {
			twitterClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void login(final ProviderCallback listener) {
		// A new client on each login, so later activity results go to the newest one.
		twitterClient = new TwitterAuthClient();
		twitterClient.authorize(activity, new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				TwitterSession session = result.data;
				AimingLinkLogger.info(tag, "AuthToken received");
				AimingLinkLogger.info(tag, "UserName = " + session.getUserName());
				AimingLinkLogger.info(tag, "UserID = " + session.getUserId());

				// The secret travels with the token because LoginFlow sends both to the link
				// server.
				listener.onSuccess(new ProviderCredential(ProviderType.TWITTER, session.getAuthToken().token)
						.setAccessTokenSecret(session.getAuthToken().secret));
			}

			@Override
			public void failure(TwitterException exception) {
				String exString = exception.getMessage();
				AimingLinkLogger.error(tag, "AuthToken = " + exString, exception);
				// Offline always means NETWORK_ERROR. Online, a cancel is recognised only by the
				// message containing "request was canceled"; any other message gives
				// CAN_NOT_GET_ACCESS_TOKEN.
				if (AimingLinkGlobal.isNetworkConnected(activity)) {
					if (exString.contains("request was canceled")) {
						listener.onError("twitter", ProviderCallback.ProviderError.CANCELED, exception.getMessage());
					} else {
						listener.onError("twitter", ProviderCallback.ProviderError.CAN_NOT_GET_ACCESS_TOKEN, exception.getMessage());
					}
				} else {
					listener.onError("twitter", ProviderCallback.ProviderError.NETWORK_ERROR, exception.getMessage());
				}
			}
		});
	}
}
