// Stand-in for the Flurry Analytics SDK: keeps sessions, events and timed events in memory and logs each.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
	private static final String TAG = "Flurry";
	private static String apiKey;
	private static long sessionStart = -1;
	private static final List<String> events = new ArrayList<String>();
	private static final Map<String, Long> timed = new HashMap<String, Long>();

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "log enabled: " + enabled);
	}

	public static void init(Context context, String key) {
		apiKey = key;
		Log.i(TAG, "init (key " + key + ")");
	}

	public static void onStartSession(Context context) {
		if (sessionStart >= 0) {
			Log.i(TAG, "session already running (key " + apiKey + ")");
			return;
		}
		sessionStart = System.currentTimeMillis();
		Log.i(TAG, "session started (key " + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		if (sessionStart < 0) {
			Log.i(TAG, "no session running, end ignored");
			return;
		}
		Log.i(TAG, "session ended after " + (System.currentTimeMillis() - sessionStart) + " ms, " + events.size() + " events");
		sessionStart = -1;
	}

	public static void logEvent(String name, Map<String, String> params) {
		logEvent(name, params, false);
	}

	public static void logEvent(String name, Map<String, String> params, boolean isTimed) {
		String args = " " + (params == null ? "{}" : new TreeMap<String, String>(params));
		// Events stay in this in-memory list and only show up as a count when the session ends;
		// the SDK queues them for upload to Flurry's servers.
		events.add(name + args);
		if (isTimed) {
			timed.put(name, System.currentTimeMillis());
		}
		Log.i(TAG, (isTimed ? "timed event " + name + " started" : "event " + name) + args);
	}

	public static void endTimedEvent(String name) {
		Long start = timed.remove(name);
		Log.i(TAG, "timed event " + name + (start == null ? " was not started" : " ended after " + (System.currentTimeMillis() - start) + " ms"));
	}
}
