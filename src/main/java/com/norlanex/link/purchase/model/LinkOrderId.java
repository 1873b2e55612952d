/*
 * Gson response of the order identifier call: one id string, null when the field is absent.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class LinkOrderId {
	@SerializedName("id")
	private String id;

	public String getId() {
		return id;
	}
}
