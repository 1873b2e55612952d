/*
 * Gson response of GET /purchase/status. When enabled is missing, it reads as false.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseStatus {
	@SerializedName("enabled")
	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}
}
