/*
 * Forwards analytics calls to FlurryAgent through static methods, using a lazily created singleton
 * that holds the Context and a session flag. initWrapper must store the Context before
 * startSession passes it to FlurryAgent.init and onStartSession. endSession acts only after
 * startSession set the flag. Event parameters arrive as one string of key|value pairs separated by
 * semicolons and become a map.
 */
package com.cyrerio.mafl;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryWrapper {

	public static final String LOG_TAG = "MAFL-JAVA";
	private static final boolean DEBUG = false;
	
	boolean sessionStarted;
	private Context context;

	private static FlurryWrapper instance = null;
	private FlurryWrapper(){}
	public static FlurryWrapper getInstance() {
		if(instance == null) {
			instance = new FlurryWrapper();
		}
		return instance;
	}
	
	public void initWrapper(Context c) {
		log("initWrapper");
		context = c;
		FlurryAgent.setLogEnabled(DEBUG);
	}
	public static void log(String msg) {
	}
		
	public static void logEvent(String eventID, final String params) {
		log("logEvent: " + eventID + ", " + params);
		
		Map<String, String> argMap = new HashMap<String, String>();
		// For example, "a|1;b|2" becomes {a=1, b=2}. A pair with no "|" gives one element and is
		// dropped, "k|v|w" keeps only k=v, and a repeated key keeps its last value.
		String a[] = params.split(";");
		for(String s : a) {
			if(s != "") {
				String b[] = s.split("\\|");
				if(b.length > 1) argMap.put(b[0], b[1]);
			}
		}

		FlurryAgent.logEvent(eventID, argMap);
	}
	public static void endTimedEvent(String eventID) {
		log("endTimedEvent: " + eventID);
		FlurryAgent.endTimedEvent(eventID);
	}
	public static void logTimedEvent(final String eventID, final String params) {
		log("logEvent: " + eventID + ", " + params);
		
		Map<String, String> argMap = new HashMap<String, String>();
		String a[] = params.split(";");
		for(String s : a) {
			if(s != "") {
				String b[] = s.split("\\|");
				if(b.length > 1) argMap.put(b[0], b[1]);
			}
		}

		// The third argument marks the event as timed, so endTimedEvent with the same ID closes
		// it.
		FlurryAgent.logEvent(eventID, argMap, true);
	}
	
	public static void startSession(String appID) {
		log("startSession: " + appID);
		FlurryWrapper inst = getInstance();
		FlurryAgent.init(inst.context, appID);
		FlurryAgent.onStartSession(inst.context);
		inst.sessionStarted = true;
	}
	
	public static void endSession() {
		FlurryWrapper inst = getInstance();
		// Without this flag, a call before startSession or a second call would end a session that
		// is not open.
		if(inst.sessionStarted) {
			log("endSession");
			FlurryAgent.onEndSession(inst.context);
			inst.sessionStarted = false;
		}
	}
}
