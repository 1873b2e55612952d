/*
 * Gson body for POST /auth/connections, which names a provider account to attach to a link user.
 * The JSON key of each field comes from its SerializedName tag.
 */
package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

public class ConnectProviderRequestBody {
    @SerializedName("link_auth_token")
    final String linkAuthToken;
    @SerializedName("provider")
    final String provider;
    @SerializedName("provider_user_id")
    final String providerUserId;
    @SerializedName("provider_access_token")
    final String accessToken;
    /**
     * Null when the credential has no secret; by default Gson leaves null fields out of the JSON.
     */
    @SerializedName("provider_access_token_secret")
    final String accessTokenSecret;
    /**
     * A primitive, so this key is always written, as true or false.
     */
    @SerializedName("force")
    final boolean force;

    public ConnectProviderRequestBody(String linkAuthToken, String provider, String providerUserId,
                                      String accessToken, String accessTokenSecret, boolean force) {
        this.linkAuthToken = linkAuthToken;
        this.provider = provider;
        this.providerUserId = providerUserId;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.force = force;
    }
}
