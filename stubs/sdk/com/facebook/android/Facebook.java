// Stand-in for the Facebook Android SDK (a sign-in service): signs in at once with a generated token, dialogs complete at once.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {
	static final String TAG = "Facebook";
	private final String appId;
	String token;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Signs in at once with a made-up token; the SDK opens a login screen and finishes later
		// through authorizeCallback, which here only logs.
		token = "token_" + UUID.randomUUID();
		Log.i(TAG, "signed in to app " + appId + " with permissions " + Arrays.toString(permissions) + " -> " + token);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return token != null;
	}

	public String getAccessToken() {
		return token;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "authorizeCallback(" + requestCode + ", " + resultCode + ")");
	}

	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		StringBuilder s = new StringBuilder();
		for (String k : params.keySet()) {
			s.append(s.length() > 0 ? ", " : "").append(k).append('=').append(params.get(k));
		}
		Log.i(TAG, "dialog " + action + " {" + s + "} -> complete");
		listener.onComplete(new Bundle(params));
	}
}
