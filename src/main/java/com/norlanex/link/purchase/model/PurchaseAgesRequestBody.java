/*
 * Gson body for POST /purchase/ages, with the birth year and month as JSON numbers. The values are
 * sent exactly as passed to the constructor.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAgesRequestBody {
	@SerializedName("link_auth_token")
	final String linkAuthToken;
	@SerializedName("birth_year")
	final int birthYear;
	@SerializedName("birth_month")
	final int birthMonth;

	public PurchaseAgesRequestBody(String linkAuthToken, int birthYear, int birthMonth) {
		this.linkAuthToken = linkAuthToken;
		this.birthYear = birthYear;
		this.birthMonth = birthMonth;
	}
}
