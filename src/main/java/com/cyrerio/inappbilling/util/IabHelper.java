/*
 * Wraps the Play in-app billing service for setup, listing owned purchases and product details,
 * buying, and consuming. startSetup must run first: it binds the service and fills the shared
 * service field, which every later call uses without a null check. A purchase takes two steps.
 * launchPurchaseFlow stores the request code and listener and sets asyncInProgress.
 * handleActivityResult, fed by the activity's onActivityResult, then matches that state, clears it
 * and reports to the listener. Both queryInventory and handleActivityResult pass purchase data
 * through verify first, so this class never builds a Purchase from data whose signature fails.
 */
package com.cyrerio.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (version 3) for one-time products ("inapp"). Purchases count
 * only when their signature verifies with the app's public key.
 */
public class IabHelper {
	/**
	 * Only 0 means success; the two negative codes are set by this class's own code paths, while
	 * Play's codes reach IabResult unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR = -1000;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String LOG_TAG = "IabHelper";

	Context context;
	String signatureBase64;
	boolean debugLog = false;
	/**
	 * Set when the binding connects and cleared on disconnect. Billing calls made before setup
	 * connects, or after a disconnect, dereference null and throw.
	 */
	IInAppBillingService service;
	ServiceConnection serviceConn;
	/**
	 * True only from just before startIntentSenderForResult until handleActivityResult takes the
	 * matching result. It blocks a second launch and gates which results are taken.
	 */
	boolean asyncInProgress = false;
	/**
	 * Request code of the pending purchase; handleActivityResult ignores results carrying any
	 * other code.
	 */
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) { super(message); }
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper and its binding hold no reference to an
		// activity.
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	void log(String msg) {
		if (debugLog) Log.d(LOG_TAG, msg);
	}

	/**
	 * The listener hears back either at once, with IABHELPER_ERROR when bindService fails, or from
	 * onServiceConnected with Play's isBillingSupported answer for API version 3 and the "inapp"
	 * type.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		log("Starting in-app billing setup.");
		serviceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					// A remote failure is folded into IABHELPER_ERROR so the listener still gets
					// an answer; service stays set even then.
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the bind intent explicit, which bindService requires on current
		// Android.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
		}
	}

	/**
	 * Pages through getPurchases until the continuation token comes back null or empty. Only
	 * purchases whose signature verifies are kept, keyed by SKU, so a later purchase of the same
	 * SKU replaces an earlier one. With querySkuDetails, the owned SKUs plus any new ones from
	 * moreItemSkus are asked for details in batches. Any non-OK bundle aborts the whole query with
	 * an exception.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws Exception {
		Inventory inv = new Inventory();
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			check(owned, "getPurchases");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// data and signatures are parallel lists: entry i of one belongs to entry i of the
			// other.
			for (int i = 0; i < data.size(); i++) {
				if (verify(data.get(i), signatures.get(i))) {
					Purchase p = new Purchase(data.get(i), signatures.get(i));
					inv.purchaseMap.put(p.getSku(), p);
				} else {
					log("Purchase signature verification FAILED: " + data.get(i));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);

		if (querySkuDetails) {
			// Starts from the owned SKUs so their details are always requested; contains keeps
			// duplicates from moreItemSkus out.
			ArrayList<String> skus = new ArrayList<String>(inv.purchaseMap.keySet());
			if (moreItemSkus != null) {
				for (String sku : moreItemSkus) {
					if (!skus.contains(sku)) skus.add(sku);
				}
			}
			// Play answers at most 20 products a call.
			for (int from = 0; from < skus.size(); from += 20) {
				Bundle query = new Bundle();
				// subList covers [from, min(from + 20, size)); with 45 SKUs the batches are 0–19,
				// 20–39 and 40–44. The copy is needed because putStringArrayList takes an
				// ArrayList.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
				Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
				check(details, "getSkuDetails");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails d = new SkuDetails(json);
					// Only SKUs that come back in DETAILS_LIST get an entry, so skuMap can be
					// smaller than the list asked for.
					inv.skuMap.put(d.sku, d);
				}
			}
		}
		return inv;
	}

	/**
	 * A bundle without RESPONSE_CODE reads as 0 from getInt and passes as success. A failure puts
	 * the IabResult text into the exception message.
	 */
	void check(Bundle b, String call) throws Exception {
		int response = b.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new Exception(new IabResult(response, "Error in " + call).toString());
		}
	}

	/**
	 * Asks Play for a buy intent and starts it; the empty string is the developer payload. The
	 * outcome arrives later through handleActivityResult, or at once through the listener when the
	 * buy intent is refused or anything throws, including a null service.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		if (asyncInProgress) {
			throw new IabAsyncInProgressException("A purchase flow is in progress.");
		}
		try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// State is stored before the intent starts, so a result that arrives right after still
			// finds its request code and listener.
			this.requestCode = requestCode;
			purchaseListener = listener;
			asyncInProgress = true;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Resets the flag in case startIntentSenderForResult threw after it was set, so a new
			// purchase can still be launched.
			asyncInProgress = false;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Returns false, leaving the result to other handlers, unless the code matches and a purchase
	 * is pending. Otherwise it takes the result, clears the pending state and calls the stored
	 * listener once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || !asyncInProgress) return false;
		asyncInProgress = false;
		if (data == null) {
			purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as success, so the outcome then rests on resultCode
		// and the signature.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Play's own code is reported when it is not OK. When Play says OK but resultCode is
			// not RESULT_OK, for example RESULT_CANCELED (0), the listener gets IABHELPER_ERROR
			// (-1000).
			purchaseListener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_ERROR, "Purchase failed"), null);
			return true;
		}
		// Null data fails here before verify; a null signature fails inside verify, which turns
		// the exception into false.
		if (purchaseData == null || !verify(purchaseData, signature)) {
			purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			return true;
		}
		try {
			purchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
		} catch (Exception e) {
			// Reached when Purchase cannot parse the verified data as JSON.
			purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Bad purchase data"), null);
		}
		return true;
	}

	/**
	 * Consumes by purchase token so the product can be bought again. Throws for a null purchase or
	 * a non-OK answer.
	 */
	public void consume(Purchase purchase) throws Exception {
		if (purchase == null) {
			throw new Exception("No purchase to consume.");
		}
		int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new Exception(new IabResult(response, "Error consuming sku " + purchase.getSku()).toString());
		}
	}

	/**
	 * SHA1withRSA over the purchase data with the app's X.509 public key; anything that does not
	 * decode or verify is refused.
	 */
	boolean verify(String signedData, String signature) {
		try {
			// The key is decoded and built again on every call, so a malformed key makes every
			// verification return false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers these exact bytes, so the data must reach here unchanged from
			// Play.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
