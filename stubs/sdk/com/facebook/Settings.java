// Stand-in for the Facebook Android SDK (a sign-in service): install reporting only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
	public static void publishInstallAsync(Context context, String appId) {
		// Only logs; the SDK sends an install event to Facebook in the background.
		Log.i("Facebook", "install published for app " + appId);
	}
}
