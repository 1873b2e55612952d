// Stand-in for the Facebook SDK: starts the login activity and reads its answer (extras "access_token" or "error").
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String token = data != null ? data.getStringExtra("access_token") : null;
                if (resultCode == Activity.RESULT_OK && token != null) {
                    currentAccessToken = new AccessToken(token);
                    callback.onSuccess(new LoginResult(currentAccessToken));
                } else {
                    String error = data != null ? data.getStringExtra("error") : null;
                    callback.onError(new FacebookException(error != null ? error : "Login failed"));
                }
                return true;
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
