/*
 * Holds one product's listing data exactly as given to the constructor: id, display price, title,
 * description, currency code and micros amount, all as strings. There are no setters, so these
 * values stay fixed for the object's lifetime, and the micros amount is not parsed to a number
 * here.
 */
package com.norlanex.link.purchase.model;

public class ProductInfo {
	private String productId;
	private String price;
	private String title;
	private String description;
	private String priceCurrencyCode;
	private String priceAmountMicros;
	
	public ProductInfo(String productId, String price, String title,
			String description, String priceCurrencyCode,
			String priceAmountMicros) {
		this.productId = productId;
		this.price = price;
		this.title = title;
		this.description = description;
		this.priceCurrencyCode = priceCurrencyCode;
		this.priceAmountMicros = priceAmountMicros;
	}
	
	public String getDescription() {
		return description;
	}
	public String getPrice() {
		return price;
	}
	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
	public String getProductId() {
		return productId;
	}
	public String getTitle() {
		return title;
	}
	
	
}
