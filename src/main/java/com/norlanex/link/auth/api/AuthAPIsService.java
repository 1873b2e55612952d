/*
 * Declares the link server's auth endpoints as a Retrofit 1 interface. Each method is
 * asynchronous: it returns nothing and delivers the decoded body or an error through its Callback.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.request.CommonRequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Link server's auth API.
 */
public interface AuthAPIsService {
    @POST("/auth/link_auth_tokens")
    void getLinkAuthToken(@Body CommonRequestBody body, Callback<LinkAuthToken> callback);

    /**
     * Lookup criteria are passed as a free map, and each entry becomes one query parameter.
     */
    @GET("/auth/connections/lookup")
    void getAuthConnectionLookup(@QueryMap Map<String, String> params, Callback<LinkAuthToken> callback);

    @POST("/auth/connections")
    void postAuthConnections(@Body ConnectProviderRequestBody body, Callback<LinkAuthToken> callback);

    /**
     * On this GET and the DELETE below, the token travels as a query parameter rather than in a
     * body.
     */
    @GET("/auth/connections")
    void getConnectedProvider(@Query("link_auth_token") String linkAuthToken, Callback<ConnectedProviderList> callback);

    @DELETE("/auth/accounts")
    void authAccountDelete(@Query("link_auth_token") String linkAuthToken, Callback<JSONObject> callback);
}
