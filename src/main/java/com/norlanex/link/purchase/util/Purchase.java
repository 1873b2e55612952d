/*
 * Parses one purchase record's JSON once, in the constructor, into immutable fields, and keeps the
 * raw JSON and the store signature beside them. Missing keys do not fail: optString yields an
 * empty string, and optLong and optInt yield 0. Only text that is not a JSON object makes the
 * constructor throw JSONException.
 */
package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the store's signature over that data.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        // Kept verbatim rather than rebuilt from o, so it stays the exact text that the signature
        // covers.
        this.originalJson = json;
        this.signature = signature;
        this.orderId = o.optString("orderId");
        // The store names this key productId, and getSku returns it.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() { return itemType; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
}
