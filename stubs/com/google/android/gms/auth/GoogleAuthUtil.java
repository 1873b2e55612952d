// Stand-in for Google Play services: tokens are the ones the device's AccountManager holds for the Google account;
// a scope with no token there still needs the user's consent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, ACCOUNT_TYPE), scope);
        if (token == null) {
            // Not granted yet: the user is asked to consent to the scope.
            throw new UserRecoverableAuthException("No consent for " + accountName + " and " + scope,
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
