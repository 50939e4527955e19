/*
 * Drives the billing plug-in through the engine's request channel on a Robolectric host and checks
 * the answers it sends back. send clears Engine.calls, issues a request, runs queued main-looper
 * work and collects the parameter callbacks, so each call sees only its own answer. The single
 * test walks through initialise, metadata, inventory, purchase and consume in order, because each
 * step relies on the setup before it.
 */
package com.cyrerio.inappbilling;

import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/** Sends a billing request as the engine does; returns the answer's parameters as name to value. */
	private Map<String, String> send(String... parameters) throws Exception {
		Engine.calls.clear();
		Engine.request(InAppBilling.NAMESPACE, parameters);
		// Idling the main looper lets answers posted to the main thread arrive before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> answer = new HashMap<String, String>();
		for (String call : Engine.calls) {
			if (call.startsWith("SNB.addParameterCallback(")) {
				// Drops the closing parenthesis and splits into at most four fields, so fields[1]
				// is the parameter name and fields[3] keeps the whole value even if it contains ",
				// ".
				String[] fields = call.substring(0, call.length() - 1).split(", ", 4);
				answer.put(fields[1], fields[3]);
			}
		}
		return answer;
	}

	private boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(text));
	}

	@Test
	public void engineRequestsAreAnsweredAndPurchasesEndAtTheSignatureCheck() throws Exception {
		Host.start();
		// The app's own key, which the Play Store stand-in never signs with.
		String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

		assertEquals("onIsInitialized", send("sAction", "s", "onInitialize", "sInitKey", "s", key).get("sAction"));
		// The first engine call registers the request callback under the billing namespace.
		assertTrue(Engine.calls.get(0).startsWith("SNB.createRequestCallback(" + InAppBilling.NAMESPACE + ", "));

		Map<String, String> metaData = send("sAction", "s", "onQueryMetaData", "sSkusCsv", "s", "coins_100,gems_10,unknown");
		assertEquals("onReceiveMetaData", metaData.get("sAction"));
		// Numbers come back as doubles in text. The unknown SKU gets no entry, so only indices 0
		// and 1 exist.
		assertEquals("2.0", metaData.get("nSize"));
		assertEquals("coins_100|inapp|0,99 €|990000.0|EUR|100 Coins|A bag of coins", details(metaData, 0));
		assertEquals("gems_10|inapp|1,99 €|1990000.0|EUR|10 Gems|A pouch of gems", details(metaData, 1));
		assertNull(metaData.get("2_Sku"));

		Host.playStore.markBought("coins_100");
		Map<String, String> inventory = send("sAction", "s", "onQueryInventory");
		assertEquals("onReceiveInventory", inventory.get("sAction"));
		// The owned purchase is dropped because it is not signed with the generated key, which
		// leaves zero purchases.
		assertEquals("0.0", inventory.get("nSize"));
		assertTrue("refused at the signature check", logged("IabHelper", "Purchase signature verification FAILED"));

		// A purchase request sends no answer right away, but the store log shows the buy intent
		// was still requested.
		assertTrue(send("sAction", "s", "onRequestProductPurchase", "sId", "s", "coins_100").isEmpty());
		assertTrue("reached the store", logged("PlayStore", "getBuyIntent(coins_100)"));
		// Consuming gems_10, for which the inventory holds no verified purchase, sends nothing to
		// the engine.
		assertTrue(send("sAction", "s", "onConsumeProduct", "sId", "s", "gems_10").isEmpty());
		assertTrue(Engine.calls.isEmpty());
	}

	/**
	 * Joins product i's SKU and its six detail fields with "|" in a fixed order, so one assertion
	 * covers a whole product; a missing field shows up as "null".
	 */
	private String details(Map<String, String> answer, int i) {
		String line = answer.get(i + "_Sku");
		for (String field : new String[] {"Type", "Price", "PriceAmountMicros", "PriceCurrencyCode", "Title", "Description"}) {
			line += "|" + answer.get(i + "_" + field);
		}
		return line;
	}
}
