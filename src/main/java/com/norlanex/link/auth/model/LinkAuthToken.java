package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson response holding one token string, returned by the token, lookup and connect calls alike.
 */
public class LinkAuthToken {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
