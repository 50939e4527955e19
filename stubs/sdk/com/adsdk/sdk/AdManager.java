// Stand-in for the MobFox Android SDK (an ad network): loads a generated ad without calling the request URL, shows it at once.
package com.adsdk.sdk;

import android.content.Context;
import android.util.Log;

public class AdManager {
	private static final String TAG = "MobFox";
	private static int count;
	private final String publisherId;
	private AdListener listener;
	private Ad ad;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
		this.publisherId = publisherId;
		Log.i(TAG, "manager for publisher " + publisherId + " (url " + requestUrl + " not called, location=" + includeLocation + ")");
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		if (publisherId == null || publisherId.isEmpty()) {
			Log.i(TAG, "requestAd: no publisher id -> no ad found");
			listener.noAdFound();
			return;
		}
		// Makes up an ad at once and answers on the caller's thread; the SDK fetches one from the
		// request URL over the network in the background.
		ad = new Ad("ad_" + ++count, publisherId);
		Log.i(TAG, "requestAd: loaded " + ad);
		listener.adLoadSucceeded(ad);
	}

	public void showAd() {
		Ad shown = ad;
		if (shown == null) {
			Log.i(TAG, "showAd: no ad loaded");
			return;
		}
		ad = null;
		Log.i(TAG, "showAd: shown and closed " + shown);
		listener.adShown(shown, true);
		listener.adClosed(shown, true);
	}
}
