package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson response of GET /auth/connections: the provider keys connected to the user, or null if the
 * field is absent.
 */
public class ConnectedProviderList {
    @SerializedName("providers")
    private List<String> providers;

    public List<String> getProviders() {
        return providers;
    }
}
