/*
 * Bridges a native layer to the Tapjoy SDK. The native side calls static methods that go through a
 * lazily created singleton, and SDK results come back through the notifier interfaces this class
 * implements, which forward them to native callbacks. initWrapper must run first to store the
 * Context (an Activity), UI Handler and parent layout and to add a bottom-aligned container.
 * initTJ then connects and sets isInitialized, which the ad, offer and point methods check before
 * acting. Banner views are attached to the container on the UI thread through Handler posts.
 * shutdown clears the state and drops the singleton, so the next getInstance builds a fresh,
 * uninitialized one.
 */
package com.cyrerio.majoynaise.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.util.Hashtable;

/**
 * The instance itself is the listener passed to getDisplayAd, getTapPoints, spendTapPoints and
 * awardTapPoints, so it implements each matching notifier interface.
 */
public class TapJoyWrapper implements TapjoyNotifier, TapjoyFullScreenAdNotifier, TapjoySpendPointsNotifier, TapjoyDisplayAdNotifier, TapjoyAwardPointsNotifier, TapjoyEarnedPointsNotifier {

	public static final String LOG_TAG = "Majoynaise-JAVA";
	public static final int MSG_MAJOYNAISE = 400;
	public static final int MSG_MAJOYNAISE_LAYOUT = 401;
	
	
	private static TapJoyWrapper instance = null;
	/**
	 * Gates both this class's log output and the SDK logging flag sent in initTJ.
	 */
	public static boolean isDebug = false;
	
	private TapJoyWrapper(){}
	public static TapJoyWrapper getInstance() {
		if(instance == null) {
			instance = new TapJoyWrapper();
		}
		return instance;
	}
	
	private Context context;
	private Activity activity;
	public View adView = null;
	private Handler uiHandler = null;
	private RelativeLayout viewGroup = null;
	/**
	 * Height in pixels for the banner's layout params in createAd; initWrapper replaces this
	 * default.
	 */
	private int adSize = 75;
	/**
	 * Set only at the end of initTJ and cleared by shutdown.
	 */
	private boolean isInitialized = false;
	/**
	 * Holds at most one banner, because createAd removes all children before adding one; showAd
	 * and hideAd toggle its visibility.
	 */
	private LinearLayout adLinearLayout = null;
	
	/**
	 * The check reads the current singleton, not this instance. A runnable still queued after
	 * shutdown therefore sees a new, uninitialized instance and does nothing, unless initTJ has
	 * run again.
	 */
	final Runnable setAdViewVisible = new Runnable() {
		public void run() {
			if(TapJoyWrapper.getInstance().checkIfInitialized()) {
				log("Showing ad . . .");
				
				if(adLinearLayout != null) adLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	final Runnable setAdViewInvisible = new Runnable() {
		public void run() {
			if(TapJoyWrapper.getInstance().checkIfInitialized()) {
				log("Hiding ad . . .");
				if(adLinearLayout != null) adLinearLayout.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Runs on the UI thread through uiHandler and attaches the latest banner from
	 * getDisplayAdResponse.
	 */
	final Runnable createAd = new Runnable() {
		public void run() {
			log("createAd run ...");
			// shutdown may have cleared the view after this was posted
			if(adView == null) return;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, adSize);

			// ...set the views
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			// Removing the old banner first makes each new response replace the last one instead
			// of stacking below it.
			adLinearLayout.removeAllViews();
			adLinearLayout.addView(adView, lp);
			
			//TODO: do we actually need to call bringToFront twice???? LAME!
			adLinearLayout.bringToFront();
			adView.bringToFront();
		}
	};
	    
	/**
	 * The context is cast to Activity, so any other Context throws ClassCastException. The method
	 * adds a view, so it belongs on the UI thread. A second call adds another container and leaves
	 * the first in viewGroup.
	 */
	public void initWrapper(Context c, Handler h, RelativeLayout viewGroup){
		log("initWrapper");
		context = c;
		uiHandler = h;
		this.viewGroup = viewGroup;
		
		// Example: a screen 800 pixels high gives an ad height of 80; one 400 pixels high gives
		// 40, which is raised to 48.
		final DisplayMetrics metrics = new DisplayMetrics();
	    ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // ad height: 10% of the screen height, at least 48 pixels
	    adSize = (int) Math.round(Math.max(48, metrics.heightPixels * 0.1));
		
		
		adLinearLayout = new LinearLayout(context);
        adLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // WRAP_CONTENT height with bottom alignment keeps the container at the bottom of
        // viewGroup, sized by the banner inside it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adLinearLayout.setLayoutParams(lp);
		
		viewGroup.addView(adLinearLayout);
	}
	
	/**
	 * Uses the Context stored by initWrapper, so that must run first. isInitialized is set at the
	 * end whether or not the connection succeeds, because connectFail only logs.
	 */
	public static void initTJ(String id, String key) {
		getInstance().log("Initialized TapJoy . . .\nApp ID: " + id);
		
		//Flag to allow for debug logging (only enable for testing!)
		Hashtable<String,Object> connectFlags = new Hashtable<String,Object>();
		if (isDebug) {
			// The flag value is the string "true", not a Boolean.
			connectFlags.put("enable_logging", "true");
		}
	
		TapjoyConnect.requestTapjoyConnect(getInstance().context, id, key, connectFlags, 
				//Connection Notifier
				new TapjoyConnectNotifier(){
					@Override
					public void connectSuccess() {
						getInstance().log("connectSuccess");
					}
					@Override
					public void connectFail() {
						getInstance().log("connectFail");
					}
				});
		
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		
		// Videos are cached once here; showOffers caches again before each offer wall.
		TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
		TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier( new TapjoyVideoNotifier() {
			
			@Override
			public void videoStart() {
				getInstance().log("videoStart");
				
			}
			
			@Override
			public void videoError(int errorStatusCode) {
				getInstance().log("videoError:" + errorStatusCode);
				
				
			}
			
			@Override
			public void videoComplete() {
				getInstance().log("videoComplete >> TODO: get Tappoints?");
				
			}
		});
		
		getInstance().isInitialized = true;
	}
	
	/**
	 * Drops the Context, Activity and Handler references and turns off banner refresh. Nulling
	 * instance means initWrapper and initTJ must run again on the new instance before any ad or
	 * point call does anything.
	 */
	public static void shutdown() {
		getInstance().log("TapjoyWrapper.shutdown");
		
		getInstance().context = null;
		getInstance().activity = null;
		getInstance().uiHandler = null;
		getInstance().viewGroup = null;
		getInstance().adView = null;
		getInstance().isInitialized = false;
		
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
		
		instance = null;
	}
	
	/**
	 * Static callers reach this through getInstance(), which creates an instance if none exists.
	 */
	public void log(String msg) {
		if(isDebug) {
			Log.d(LOG_TAG, "----------------------------");
			Log.d(LOG_TAG, msg);
			Log.d(LOG_TAG, "----------------------------");
		}
	}
	
	public boolean checkIfInitialized() {
		if(!isInitialized)
			log("TapJoyWrapper has not been initialized (call initTJ() to do so) -> ignoring function!");
		return isInitialized;
	}

	/**
	 * Opens the offer wall only when initialized and online; when offline, checkIfOnline shows the
	 * toast.
	 */
	public static void showOffers() {
		getInstance().log("showOffers");
		
		if(getInstance().checkIfInitialized()) {
			
			getInstance().log("check if online");
			
			if(checkIfOnline()){
				
				TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
				
				getInstance().log("CALLED: showOffers");
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		}
		
	}
	
    /**
     * Returns true unless a network reports DISCONNECTED, so other states such as CONNECTING count
     * as online. A network type the device lacks, WiFi or mobile, has no NetworkInfo and is skipped.
     * The context must be an Activity for the toast.
     */
    public static boolean checkIfOnline() {
        // Trace: WiFi CONNECTED with mobile DISCONNECTED takes the first branch and returns true.
        // WiFi CONNECTING with mobile DISCONNECTED reaches the second branch, shows the toast and
        // returns false. Both networks absent gives true.
        boolean bRtn = true;
        
        ConnectivityManager connec = (ConnectivityManager) getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
	        if (connec != null && (
	            (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) ||
	            (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED))) {
	            // Connected via WiFi or mobile
	        } else if (
	        	(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED) ||
	        	(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED)
	        ) {
	        	//Show a toast on the UI thread
	        	((Activity) getInstance().context).runOnUiThread(new Runnable() {
    				public void run() {
    					// The application context lets the toast outlive the Activity it was
    					// posted from.
    					Toast.makeText(getInstance().context.getApplicationContext(), "Sorry, you must be connected to the internet!", Toast.LENGTH_LONG).show();
    				}
    			});
	            bRtn = false;
	        }
	        
	        return bRtn;
    } 
    
	/**
	 * The request's result comes back through getDisplayAdResponse. The container is made visible
	 * at once, so any previously attached banner shows until createAd replaces it.
	 */
	public static void showAd() {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: showAd");
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(getInstance().context, getInstance());
			getInstance().uiHandler.post(getInstance().setAdViewVisible);
		}
	}
	/**
	 * Only hides the container; the banner stays attached and reappears on the next showAd.
	 */
	public static void hideAd() {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: hideAd");
			getInstance().uiHandler.post(getInstance().setAdViewInvisible);
		}
	}
	public static void setAdVisible(boolean nowVisible) {
		if(nowVisible) showAd();
		else hideAd();
	}
	
	/**
	 * Only logs; it makes no SDK call.
	 */
	public static void showFeaturedApp() {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("DEPRECATED!!!! CALLED: showFeaturedApp");
		}
	}
	
	/**
	 * Only logs, and it skips the initialization check.
	 */
	public static void showFullScreenAd() {
		getInstance().log("DEPRECATED CALLED: showFullScreenAd 1");
	}
		
	/**
	 * The balance comes back through getUpdatePoints or getUpdatePointsFailed.
	 */
	public static void getTapPoints() {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: getTapPoints");
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(getInstance());
		}
	}
	/**
	 * The int cast truncates toward zero, so 9.9 spends 9 points. The result arrives in
	 * getSpendPointsResponse or its Failed variant.
	 */
	public static void spendTapPoints(float points) {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: spendTapPoints");
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints((int)points, getInstance());
		}
	}
	
	/**
	 * Truncates like spendTapPoints, so 2.7 awards 2. The result arrives in getAwardPointsResponse
	 * or its Failed variant.
	 */
	public static void awardTapPoints(float points) {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: awardTapPoints");
			TapjoyConnect.getTapjoyConnectInstance().awardTapPoints((int)points, getInstance());
		}
	}
	
	/**
	 * Forwards the action ID without a notifier, so no result reaches native code.
	 */
	public static void actionComplete(String id) {
		if(getInstance().checkIfInitialized()) {
			getInstance().log("CALLED: actionComplete");
			TapjoyConnect.getTapjoyConnectInstance().actionComplete(id);
		}
	}
	
    /**
     * Catches Errors such as UnsatisfiedLinkError from a missing native implementation. Each SDK
     * callback then returns normally instead of throwing into the SDK.
     */
    private void nativeError(String methodname, Error e) {
	    log("Error while calling native function '" + methodname + "': " + e.getMessage()); 	
    }
	
	// native Callbacks
	public native void earnedTapPointsCallback(int tapPoints);
	public native void awardPointsResponseCallback(String currencyName, int pointTotal);
	public native void awardPointsResponseFailedCallback(String result);
	public native void displayAdResponseFailedCallback(String result);
	public native void spendPointsResponseCallback(String currencyName, int pointTotal);
	public native void spendPointsResponseFailedCallback(String result);
	public native void updatePointsCallback(String currencyName, int pointTotal);
	public native void updatePointsFailedCallback(String result);
	public native void featuredAppResponseFailedCallback(String result);

	//------------TapjoyNotifier------------

	@Override
	public void earnedTapPoints(int tapPoints) {
		// Forwards the number of points the user has earned to native code.
		try {
			earnedTapPointsCallback(tapPoints);
		} catch(Error e) { nativeError("earnedTapPointsCallback", e); }
	}
	@Override
	public void getAwardPointsResponse(String currencyName, int pointTotal) {
		try {
			awardPointsResponseCallback(currencyName, pointTotal);
		} catch(Error e) { nativeError("awardPointsResponseCallback", e); }
	}
	@Override
	public void getAwardPointsResponseFailed(String result) {
		log("Awarding failed: " + result);
		
		
		try {
			awardPointsResponseFailedCallback(result);
		} catch(Error e) { nativeError("awardPointsResponseFailedCallback", e); }
	}
	@Override
	public void getDisplayAdResponse(View view) {
		log("Displaying ad . . .");
		// Tapjoy may call this off the UI thread, so attaching the view is handed to uiHandler. A
		// response that comes after shutdown has no handler and is dropped.
		adView = view;
		if(uiHandler != null) uiHandler.post(createAd);
	}
	@Override
	public void getDisplayAdResponseFailed(String result) {
		log("Displaying ad failed: " + result);
		
		// The container keeps whatever banner it already held; only native code learns of the
		// failure.
		try {
			displayAdResponseFailedCallback(result);
		} catch(Error e) { nativeError("displayAdResponseFailedCallback", e); }
	}
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		try {
			spendPointsResponseCallback(currencyName, pointTotal);
		} catch(Error e) { nativeError("spendPointsResponseCallback", e); }
	}
	@Override
	public void getSpendPointsResponseFailed(String result) {
		log("Spending of Points failed: " + result);
		
		try {
			spendPointsResponseFailedCallback(result);
		} catch(Error e) { nativeError("spendPointsResponseFailedCallback", e); }
	}
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		try {
			updatePointsCallback(currencyName, pointTotal);
		} catch(Error e) { nativeError("updatePointsCallback", e); }
	}
	@Override
	public void getUpdatePointsFailed(String result) {
		log("Update of Points failed: " + result);
		
		try {
			updatePointsFailedCallback(result);
		} catch(Error e) { nativeError("updatePointsFailedCallback", e); }
	}
	
	//------------TapjoyFullScreenAdNotifier-------------
	@Override
	public void getFullScreenAdResponse() {
		log("---> getFullScreenAdResponse!");
		// The full-screen ad is shown as soon as its response arrives.
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
	}
	@Override
	public void getFullScreenAdResponseFailed(int error) {
		// This failure is only logged; unlike the other failures, it is not forwarded to native
		// code.
		log("---> getFullScreenAdResponseFailed!");
	}
}
