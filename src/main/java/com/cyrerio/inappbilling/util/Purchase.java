/*
 * Keeps a purchase's raw JSON and signature and reads productId, purchaseToken and
 * developerPayload from the JSON. Missing fields become empty strings through optString, while
 * malformed JSON throws JSONException from the constructor.
 */
package com.cyrerio.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it: its JSON data and the signature over that data.
 */
public class Purchase {
	String json;
	String signature;
	String sku;
	/**
	 * Read directly by IabHelper.consume to identify the purchase to Play.
	 */
	String token;
	String developerPayload;

	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String toString() { return "Purchase: " + json; }
}
