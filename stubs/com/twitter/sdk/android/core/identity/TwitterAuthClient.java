// Stand-in for the Twitter SDK: starts the authorize activity and reads its answer (extras "token", "secret", "user_name", "user_id").
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent("com.twitter.AUTHORIZE"), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        String token = data != null ? data.getStringExtra("token") : null;
        if (resultCode == Activity.RESULT_CANCELED) {
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, data.getStringExtra("secret")),
                    data.getLongExtra("user_id", 0L), data.getStringExtra("user_name"));
            pending.success(new Result<TwitterSession>(session));
        } else {
            pending.failure(new TwitterException("Authorization failed"));
        }
    }
}
