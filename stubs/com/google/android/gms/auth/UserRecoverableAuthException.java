// Stand-in for Google Play services: an auth failure the user could resolve.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends Exception {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
