/*
 * Parses one product's JSON once and answers each getter from it on demand. A missing field gives
 * an empty string, or 0 for getPriceAmountMicros.
 */
package com.cyrerio.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from Play's DETAILS_LIST.
 */
public class SkuDetails {
	/**
	 * Read directly by IabHelper to key Inventory.skuMap.
	 */
	String sku;
	JSONObject o;

	public SkuDetails(String json) throws JSONException {
		o = new JSONObject(json);
		sku = o.optString("productId");
	}

	public String getType() { return o.optString("type"); }
	public String getPrice() { return o.optString("price"); }
	public long getPriceAmountMicros() { return o.optLong("price_amount_micros"); }
	public String getPriceCurrencyCode() { return o.optString("price_currency_code"); }
	public String getTitle() { return o.optString("title"); }
	public String getDescription() { return o.optString("description"); }
}
