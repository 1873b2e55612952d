/*
 * Gson body for POST /purchase/orders/identifier, pairing the link auth token with the link buy id
 * the server issues an order id for.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrderIdRequestBody {
	@SerializedName("link_auth_token")
	final String linkAuthToken;
	@SerializedName("link_buy_id")
	final String linkBuyId;

	public PurchaseOrderIdRequestBody(String linkAuthToken, String linkBuyId) {
		this.linkAuthToken = linkAuthToken;
		this.linkBuyId = linkBuyId;
	}
}
