/*
 * Drives an interstitial video ad manager from native code through one shared instance, and passes
 * the manager's ad events back to native code through the native listener methods. Calls must come
 * in order: init with the activity, then onInitialize with the publisher id, which builds the
 * manager on the UI thread. Only after that does onLoadInterstitialVideo request an ad and
 * onShowVideoAd show it.
 */
package com.cyrerio.mobfox.android;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;

public class Mobfox implements AdListener
{
	public final static String LOG_TAG = "MOBFOX-JAVA";
	private Activity activity;
	private AdManager manager;
	/**
	 * Created on first use by getInstance, and every static entry point reads and writes fields
	 * through it.
	 */
	private static Mobfox instance = null;
	private final static boolean DEBUG = false;
	private ViewGroup view;
	private AdView adview;
	private boolean initialized = false;
	private String sPublisherId = "";

	private Runnable installRunnable = new Runnable()
	{
		@Override public void run()
		{
			getInstance().log("installRunnable");

			// Reads the activity and publisher id from the shared instance, so onInitialize stores
			// the id before posting this runnable.
			getInstance().manager = new AdManager(getInstance().activity, "http://my.mobfox.com/vrequest.php", getInstance().sPublisherId, true);

			// Registering the singleton sends the manager's AdListener callbacks to the native
			// methods below.
			getInstance().manager.setListener(getInstance());
		}
	};

	private Mobfox()
	{

	}

	public static Mobfox getInstance()
	{
		if(instance == null)
		{
			instance = new Mobfox();
		}
		return instance;
	}

	public void init(Activity a)
	{
		log("init()");
		getInstance().activity = a;
		getInstance().view = new RelativeLayout(activity);
		// A null activity leaves initialized false, so isInitialized makes every later entry point
		// do nothing.
		if(a != null) initialized = true;
	}

	public static void onInitialize(String sPublisherId)
	{
		getInstance().log("Mobfox onInitialize( ..., ");
		getInstance().log("sPublisherId: " + sPublisherId);
		getInstance().log(")");

		if(getInstance().isInitialized())
		{
			getInstance().sPublisherId = sPublisherId;
			// manager is assigned later on the UI thread, so calls that arrive before this
			// runnable has run still see no manager and are ignored.
			getInstance().activity.runOnUiThread(getInstance().installRunnable);
		}

	}

	public static void onLoadInterstitialVideo()
	{
		getInstance().log("onLoadInterstitialVideo");
		// Requires onInitialize to have run. init alone leaves manager unset, and the call is ignored.
		if(getInstance().isInitialized() && getInstance().manager != null) getInstance().manager.requestAd();
	}

	public static void onShowVideoAd()
	{
		getInstance().log("onShowVideoAd");
		if(getInstance().isInitialized() && getInstance().manager != null) getInstance().manager.showAd();
	}


	public boolean isInitialized() {

		// logE is gated by DEBUG as well, so with DEBUG false this warning is not written.
		if(!initialized) getInstance().logE("Mobfox has not been initialized, aborting action! - call Mobfox.getInstance().init(this) in your Main Activity to solve this problem.");

		return initialized;
	}

	/**
	 * Implemented in native code, and reached once installRunnable has registered this instance as
	 * the manager's listener.
	 */
	public native void adLoadSucceeded(Ad ad);

	public native void adClicked();

	public native void adShown(Ad ad, boolean succeeded);

	public native void adClosed(Ad ad, boolean completed);

	public native void noAdFound();

	public void log(String s)
	{
		if(DEBUG) Log.i(LOG_TAG, s);
	}

	public void logE(String s)
	{
		if(DEBUG) Log.e(LOG_TAG, s);
	}
}
