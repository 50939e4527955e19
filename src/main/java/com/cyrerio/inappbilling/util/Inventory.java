/*
 * Holds two SKU-keyed maps that IabHelper.queryInventory fills directly: verified owned purchases
 * and product details. Lookups return null for unknown SKUs, and the list getters return copies in
 * insertion order.
 */
package com.cyrerio.inappbilling.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that one query brought.
 */
public class Inventory {
	Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }
	public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }
	public List<String> getAllSkus() { return new ArrayList<String>(skuMap.keySet()); }
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(purchaseMap.keySet()); }
}
