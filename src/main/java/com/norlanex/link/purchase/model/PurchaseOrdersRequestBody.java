/*
 * Gson body for POST /purchase/orders, which hands a store purchase to the server: the purchase
 * JSON, its signature and the developer payload, together with the link auth token.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrdersRequestBody {
	@SerializedName("link_auth_token")
	final String linkAuthToken;
	/**
	 * Kept as a string rather than a parsed object, because the signature covers those exact
	 * characters.
	 */
	@SerializedName("original_json")
	final String originalJson;
	@SerializedName("signature")
	final String signature;
	@SerializedName("developer_payload")
	final String developerPayload;

	public PurchaseOrdersRequestBody(String linkAuthToken, String originalJson, String signature,
			String developerPayload) {
		this.linkAuthToken = linkAuthToken;
		this.originalJson = originalJson;
		this.signature = signature;
		this.developerPayload = developerPayload;
	}
}
