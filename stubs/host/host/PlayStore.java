// Stand-in for the Play Store's billing service (a billing service): it answers unpaid. It knows
// the catalogue it was made with; only markBought, called by a test, makes a purchase, signed
// with no key that the app accepts; every buy intent answers user-canceled.
package host;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	static final String TAG = "PlayStore";
	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
	final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	/** Owned purchases: token to purchase JSON. */
	final Map<String, String> owned = new LinkedHashMap<String, String>();

	/** Each product as "sku|price|micros|currency|title|description". */
	public PlayStore(String... products) {
		for (String p : products) {
			String[] f = p.split("\\|");
			try {
				catalogue.put(f[0], new JSONObject().put("productId", f[0]).put("type", "inapp").put("price", f[1]).put("price_amount_micros", Long.parseLong(f[2]))
						.put("price_currency_code", f[3]).put("title", f[4]).put("description", f[5]).toString());
			} catch (JSONException e) {
				throw new IllegalArgumentException(p, e);
			}
		}
	}

	/** For tests only: the user owns sku. */
	public void markBought(String sku) throws JSONException {
		String token = "token_" + sku + "_" + owned.size();
		owned.put(token, new JSONObject().put("orderId", "order_" + owned.size()).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("purchaseToken", token).toString());
		Log.i(TAG, "marked bought: " + sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + type + ")");
		return apiVersion == 3 && "inapp".equals(type) ? OK : ITEM_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
		}
		Log.i(TAG, "getSkuDetails: " + details.size() + " of " + skusBundle.getStringArrayList("ITEM_ID_LIST"));
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent(" + sku + "): user canceled");
		// A real billing service answers an available sku with OK and a BUY_INTENT pending intent;
		// this stub answers USER_CANCELED for every sku and gives no intent, so no purchase ever
		// goes through it.
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		SecureRandom random = new SecureRandom();
		for (String json : owned.values()) {
			// The real service signs each purchase JSON with a private key whose public half the
			// app holds; here each signature is 256 random bytes, which no such key verifies.
			byte[] signature = new byte[256];
			random.nextBytes(signature);
			data.add(json);
			signatures.add(Base64.encodeToString(signature, Base64.NO_WRAP));
		}
		Log.i(TAG, "getPurchases: " + data.size() + " owned");
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		boolean was = owned.remove(purchaseToken) != null;
		Log.i(TAG, "consumePurchase(" + purchaseToken + "): " + (was ? "consumed" : "not owned"));
		return was ? OK : ITEM_NOT_OWNED;
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
