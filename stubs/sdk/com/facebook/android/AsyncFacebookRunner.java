// Stand-in for the Facebook Android SDK (a sign-in service): logs out, keeps posted photos, refuses other requests.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class AsyncFacebookRunner {
	private final Facebook fb;
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(Context context, RequestListener listener, Object state) {
		fb.token = null;
		Log.i(Facebook.TAG, "logged out");
		listener.onComplete("true", state);
	}

	public void request(String graphPath, Bundle params, String httpMethod, RequestListener listener, Object state) {
		byte[] photo = params.getByteArray("photo");
		// Only a signed-in POST to me/photos with a photo succeeds, and the answer comes
		// synchronously; the SDK sends any Graph request over the network and answers from a
		// background thread.
		String error = !fb.isSessionValid() ? "Not signed in"
				: !"me/photos".equals(graphPath) || !"POST".equals(httpMethod) || photo == null ? "Unsupported request " + httpMethod + " " + graphPath : null;
		if (error != null) {
			Log.i(Facebook.TAG, graphPath + " " + httpMethod + ": " + error);
			listener.onFacebookError(new FacebookError(error), state);
			return;
		}
		String id = "photo_" + (photos.size() + 1);
		photos.put(id, photo);
		Log.i(Facebook.TAG, "me/photos POST: " + photo.length + " bytes, caption=" + params.getString("caption") + " -> id=" + id);
		listener.onComplete("{\"id\":\"" + id + "\"}", state);
	}
}
