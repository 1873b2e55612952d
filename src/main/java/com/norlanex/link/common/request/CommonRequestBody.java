package com.norlanex.link.common.request;

/**
 * Body of the link auth token request. It carries no fields; the device info travels as query
 * parameters added by ApiClient.
 */
public class CommonRequestBody {
}
