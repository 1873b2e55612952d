/*
 * Gson response of the age calls. When is_child is missing, the field stays at its default and
 * reads as false.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAge {
	@SerializedName("is_child")
	private boolean child;

	public boolean isChild() {
		return child;
	}
}
