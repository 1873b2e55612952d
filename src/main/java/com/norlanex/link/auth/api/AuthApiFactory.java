/*
 * Binds AuthAPIsService to ApiClient's REST adapter for the given base URL, so that every call
 * goes to that server.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.common.ApiClient;

public class AuthApiFactory {
    public static AuthAPIsService create(String baseUrl) {
        return ApiClient.createRestAdapter(baseUrl).create(AuthAPIsService.class);
    }
}
