/*
 * Parses one product listing's JSON into immutable strings, keeping each value, the price amount
 * included, as the text the store sent. Absent keys become empty strings through optString. Only
 * malformed JSON makes the constructor throw JSONException.
 */
package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them. The micros amount stays a string.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;
    private final String priceCurrencyCode;
    private final String priceAmountMicros;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.priceCurrencyCode = o.optString("price_currency_code");
        // Callers who need a number must parse this themselves. An absent key gives an empty
        // string, which Long.parseLong would reject.
        this.priceAmountMicros = o.optString("price_amount_micros");
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public String getPriceAmountMicros() { return priceAmountMicros; }
}
