// Stand-in for the Tapjoy offers SDK: connects, keeps a local points balance and answers notifiers directly.
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import java.util.Hashtable;

public class TapjoyConnect {
	public static final String CURRENCY = "Points";
	private static final String TAG = "Tapjoy", NOT_CONNECTED = "not connected";
	private static final TapjoyConnect INSTANCE = new TapjoyConnect();
	private Context context;
	private String appId;
	/**
	 * The balance lives only in this object and starts at zero each run; the SDK keeps it on
	 * Tapjoy's servers and answers the notifiers after a network round trip.
	 */
	private int points;

	public static void requestTapjoyConnect(Context c, String appId, String secretKey, Hashtable<String, Object> flags, TapjoyConnectNotifier n) {
		if (c == null) {
			Log.w(TAG, "Connect failed: no context");
			n.connectFail();
			return;
		}
		INSTANCE.context = c;
		INSTANCE.appId = appId;
		Log.i(TAG, "Connected with app id " + appId);
		n.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return INSTANCE;
	}

	public void enableDisplayAdAutoRefresh(boolean on) {
		Log.i(TAG, "Display ad auto-refresh " + (on ? "on" : "off"));
	}

	public void cacheVideos() {
		Log.i(TAG, "Caching videos");
	}

	public void setVideoNotifier(TapjoyVideoNotifier n) {
		Log.i(TAG, "Video notifier set");
	}

	public void showOffers() {
		// Only logs; the SDK opens the offer wall as a new screen.
		Log.i(TAG, "Offer wall opens for app " + appId);
	}

	public void showFullScreenAd() {
		Log.i(TAG, "Showing full-screen ad");
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "Action complete: " + actionId);
	}

	private static String failed(String call, String reason) {
		Log.w(TAG, call + " failed: " + reason);
		return reason;
	}

	private String refusal(String call, int amount, boolean spend) {
		return context == null ? failed(call, NOT_CONNECTED)
				: amount <= 0 ? failed(call, "amount must be positive")
				: spend && amount > points ? failed(call, "not enough points") : null;
	}

	private int balance(String done) {
		Log.i(TAG, done + ", balance " + points + " " + CURRENCY);
		return points;
	}

	public void getTapPoints(TapjoyNotifier n) {
		if (context == null) n.getUpdatePointsFailed(failed("Get points", NOT_CONNECTED));
		else n.getUpdatePoints(CURRENCY, balance("Got points"));
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier n) {
		String r = refusal("Spend " + amount + " points", amount, true);
		if (r != null) {
			n.getSpendPointsResponseFailed(r);
			return;
		}
		points -= amount;
		n.getSpendPointsResponse(CURRENCY, balance("Spent " + amount + " points"));
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier n) {
		String r = refusal("Award " + amount + " points", amount, false);
		if (r != null) {
			n.getAwardPointsResponseFailed(r);
			return;
		}
		points += amount;
		n.getAwardPointsResponse(CURRENCY, balance("Awarded " + amount + " points"));
	}

	public void getDisplayAd(Context c, TapjoyDisplayAdNotifier n) {
		if (context == null) {
			n.getDisplayAdResponseFailed(failed("Display ad", NOT_CONNECTED));
			return;
		}
		TextView banner = new TextView(c);
		banner.setText("Tapjoy ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 0, 128));
		Log.i(TAG, "Display ad ready");
		n.getDisplayAdResponse(banner);
	}
}
