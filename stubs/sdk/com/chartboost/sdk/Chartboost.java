// Stand-in for the Chartboost ad SDK: caches and shows interstitials, rewarded videos and more-apps pages per location (a show of an uncached ad fetches it first), answering the delegate directly.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	public static final int REWARD = 10;
	private static final String TAG = "Chartboost";
	private static final String INTERSTITIAL = "interstitial", REWARDED_VIDEO = "rewarded video", MORE_APPS = "more apps";
	private static final Set<String> cached = new HashSet<>();
	private static ChartboostDelegate delegate = new ChartboostDelegate() {};
	private static boolean started, autoCache;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		// A new start is a new app session: nothing cached yet.
		started = true;
		autoCache = false;
		cached.clear();
		Log.i(TAG, "Started with app id " + appId);
	}

	private static boolean started(String call) {
		if (!started) Log.w(TAG, "Not started, ignoring " + call);
		return started;
	}

	public static void setDelegate(ChartboostDelegate d) {
		if (started("setDelegate")) delegate = d;
	}

	public static void setAutoCacheAds(boolean on) {
		if (started("setAutoCacheAds")) {
			autoCache = on;
			Log.i(TAG, "Auto-cache " + (on ? "on" : "off"));
		}
	}

	public static boolean hasRewardedVideo(String location) {
		return started("hasRewardedVideo") && cached.contains(REWARDED_VIDEO + " at " + location);
	}

	public static void cacheInterstitial(String location) {
		cache(INTERSTITIAL, location);
	}

	public static void cacheRewardedVideo(String location) {
		cache(REWARDED_VIDEO, location);
	}

	public static void showInterstitial(String location) {
		show(INTERSTITIAL, location);
	}

	public static void showRewardedVideo(String location) {
		show(REWARDED_VIDEO, location);
	}

	public static void showMoreApps(String location) {
		show(MORE_APPS, location);
	}

	private static void cache(String kind, String location) {
		if (!started("cache " + kind)) return;
		cached.add(kind + " at " + location);
		Log.i(TAG, "Cached " + kind + " at " + location);
		switch (kind) {
		case INTERSTITIAL: delegate.didCacheInterstitial(location); break;
		case REWARDED_VIDEO: delegate.didCacheRewardedVideo(location); break;
		default: delegate.didCacheMoreApps(location);
		}
	}

	private static void show(String kind, String location) {
		if (!started("show " + kind)) return;
		if (!cached.remove(kind + " at " + location)) {
			Log.i(TAG, "Fetched " + kind + " at " + location + " to show it");
		}
		Log.i(TAG, "Showing " + kind + " at " + location);
		// Display, reward, dismiss and close all fire at once within this call, with the fixed
		// REWARD; the SDK shows the ad on screen and reports these later, as the user watches and
		// closes it.
		switch (kind) {
		case INTERSTITIAL:
			delegate.didDisplayInterstitial(location);
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
			break;
		case REWARDED_VIDEO:
			delegate.didDisplayRewardedVideo(location);
			Log.i(TAG, "Completed rewarded video at " + location + ", reward " + REWARD);
			delegate.didCompleteRewardedVideo(location, REWARD);
			delegate.didDismissRewardedVideo(location);
			delegate.didCloseRewardedVideo(location);
			break;
		default:
			delegate.didDisplayMoreApps(location);
			delegate.didDismissMoreApps(location);
			delegate.didCloseMoreApps(location);
		}
		Log.i(TAG, "Closed " + kind + " at " + location);
		if (autoCache) cache(kind, location);
	}
}
