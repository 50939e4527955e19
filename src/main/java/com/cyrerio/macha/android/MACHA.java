/*
 * Routes Chartboost ads through SNB. init starts Chartboost with the app id and signature held in
 * this class, registers the delegate and marks the singleton initialized. The static onInitialize,
 * called from the SNB side, then pre-caches the "Default" interstitial and rewarded video and
 * turns on auto-caching. The static show methods display ads at the "Default" location. The
 * delegate forwards each Chartboost callback as an SNBRequest under "com.cyrerio.macha", with
 * sAction named after the callback. Only onInitialize and onLoadMoreApps check that init has run.
 */
package com.cyrerio.macha.android;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBRequest;

public class MACHA
{
	public static final String LOG_TAG = "MACHA-JAVA";
	private static final boolean DEBUG = false;
	/**
	 * With DEBUG false, nothing is logged, including the exceptions caught while sending SNB
	 * requests.
	 */
	public void log( String sMessage ) { if( DEBUG ) Log.d( LOG_TAG, "MACHA: " + sMessage ); }
	public void logE( String sMessage ) { if( DEBUG ) Log.e( LOG_TAG, "MACHA: " + sMessage ); }

	private static final String sAppId = "YOUR_CHARTBOOST_APP_ID";
	private static final String sAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";

	/**
	 * All static entry points go through this one instance, so they share initialized and
	 * nextAdIsRewarded.
	 */
	static private MACHA instance = null;
	public static MACHA getInstance()
	{
		if( instance == null )
		{
			instance = new MACHA();
		}
		return instance;
	}
	
	/**
	 * Set only by init and never reset.
	 */
	private boolean initialized = false;
	
	private MACHA() {}

	public void init(Activity oActivity)
	{
		getInstance().log( "MACHA.onCreate( Bundle )" );

	      // Uses this class's constants, not the values passed to onInitialize.
	      Chartboost.startWithAppId( oActivity, sAppId, sAppSignature );
	      // The delegate field is assigned at construction, so it is non-null here; every
	      // Chartboost callback reaches it.
	      Chartboost.setDelegate(delegate);

	      initialized = true;
	}
	
	  ////////////////////////////////////////////////
	  private ChartboostDelegate delegate = new ChartboostDelegate()
	  {
	    // forwards a Chartboost callback as a SNB request
	    private void notify(String sAction, String sLocation, String sError)
	    {
			// sError must be non-null because length() is called on it; callers pass "" when there
			// is no error, which also leaves sError out of the log line.
			getInstance().log( "generic delegate: sAction='" + sAction + "', sLocation='" + sLocation + "'" + (sError.length() > 0 ? ", sError='" + sError + "'" : "") );
			try
			{
				// build a SNB request with sAction, sLocation and sError as parameters
				SNBRequest onRequest = new SNBRequest( "com.cyrerio.macha" );
				// All three parameters are always sent, with sError "" when there is no error, so
				// the receiving side sees the same keys for every event.
				onRequest.addParameter( "sAction", sAction );
				onRequest.addParameter( "sLocation", sLocation );
				onRequest.addParameter( "sError", sError );

				// send the request to our SNB extension
				SNB.getInstance().sendRequest( onRequest );
			}
			catch (Exception e)
			{
				getInstance().log( e.getMessage() );
			}
	    }

	    @Override
	    public void didCacheInterstitial(String sLocation)
	    {
	    	notify( "didCacheInterstitial", sLocation, "");
	    }

	    @Override
	    public void didFailToLoadInterstitial(String sLocation, CBError.CBImpressionError error)
	    {
	    	notify( "didFailToLoadInterstitial", sLocation, error.toString());
	    }

	    @Override
	    public void didDismissInterstitial(String sLocation)
	    {
	    	notify( "didDismissInterstitial", sLocation, "");
	    }

	    @Override
	    public void didCloseInterstitial(String sLocation)
	    {
	    	notify( "didCloseInterstitial", sLocation, "");
	    }

	    @Override
	    public void didClickInterstitial(String sLocation)
	    {
	    	notify( "didClickInterstitial", sLocation, "" );
	    }

	    @Override
	    public void didDisplayInterstitial(String sLocation)
	    {
	    	notify( "didDisplayInterstitial", sLocation, "");
	    }

	    @Override
	    public void didCacheMoreApps(String sLocation)
	    {
	    	notify( "didCacheMoreApps", sLocation, "" );
	    }

	    @Override
	    public void didFailToLoadMoreApps(String sLocation, CBError.CBImpressionError error)
	    {
	    	notify( "didFailToLoadMoreApps", sLocation, error.toString());
	    }

	    @Override
	    public void didDismissMoreApps(String sLocation)
	    {
	    	notify( "didDismissMoreApps", sLocation, "");
	    }

	    @Override
	    public void didCloseMoreApps(String sLocation)
	    {
	    	notify( "didCloseMoreApps", sLocation, "");
	    }

	    @Override
	    public void didClickMoreApps(String sLocation)
	    {
	    	notify( "didClickMoreApps", sLocation, "");
	    }

	    @Override
	    public void didDisplayMoreApps(String sLocation)
	    {
	    	notify( "didDisplayMoreApps", sLocation, "");
	    }

	    @Override
	    public void didFailToRecordClick(String uri, CBError.CBClickError error)
	    {
	    	// The click URI is sent in the sLocation slot.
	    	notify( "didFailToRecordClick", uri, error.toString());
	    }

	    @Override
	    public void didCacheRewardedVideo(String sLocation)
	    {
	    	notify( "didCacheRewardedVideo", sLocation, "");
	    }

	    @Override
	    public void didFailToLoadRewardedVideo(String sLocation, CBError.CBImpressionError error)
	    {
	    	notify( "didFailToLoadRewardedVideo", sLocation, error.toString());
	    }

	    @Override
	    public void didDismissRewardedVideo(String sLocation)
	    {
	    	notify( "didDismissRewardedVideo", sLocation, "");
	    }

	    @Override
	    public void didCloseRewardedVideo(String sLocation)
	    {
	    	notify( "didCloseRewardedVideo", sLocation, "");
	    }

	    @Override
	    public void didClickRewardedVideo(String sLocation)
	    {
	    	notify( "didClickRewardedVideo", sLocation, "");
	    }

	    @Override
	    public void didCompleteRewardedVideo(String sLocation, int reward)
	    {
			// This event carries a different payload from notify: no sLocation, and nReward
			// instead of sError.
			getInstance().log( "didCompleteRewardedVideo" );
			try
			{
				// build a SNB request with sAction and nReward as parameters
				SNBRequest onRewardUserRequest = new SNBRequest( "com.cyrerio.macha" );
				onRewardUserRequest.addParameter( "sAction", "didCompleteRewardedVideo" );
				// The int reward is widened to double, for example 10 becomes 10.0.
				onRewardUserRequest.addParameter( "nReward", (double) reward );

				// send the request to our SNB extension
				SNB.getInstance().sendRequest( onRewardUserRequest );
			}
			catch (Exception e)
			{
				getInstance().log( e.getMessage() );
			}
	    }

	    @Override
	    public void didDisplayRewardedVideo(String sLocation)
	    {
	    	notify( "didDisplayRewardedVideo", sLocation, "");
	    }

	    @Override
	    public void didCacheInPlay(String sLocation)
	    {
	    	notify( "didCacheInPlay", sLocation, "" );
	    }

	    @Override
	    public void didFailToLoadInPlay(String sLocation, CBError.CBImpressionError error)
	    {
	    	notify( "didFailToLoadInPlay", sLocation, error.toString() );
	    }
	  };
	  ////////////////////////////////////////////////
	  
	  public static void onInitialize( String sAppId, String sAppSignature )
	  {
		  // The parameters are ignored; only the constants given to init take effect.
		  if( getInstance().isInitialized() )
		  {
			getInstance().log( "MACHA.onInitialize() - NOTE: parameters are ignored, because since Chartboost v5 they have to be baked into .java file" );
		      // Pre-caching plus auto-caching keeps "Default" content ready for later show calls.
		      Chartboost.cacheInterstitial("Default");
		      Chartboost.cacheRewardedVideo("Default");
		      Chartboost.setAutoCacheAds(true);
		  }
	  }

	  /**
	   * Starts true, so the first onLoadInterstitial tries a rewarded video.
	   */
	  boolean nextAdIsRewarded = true;
	  
	  public static void onLoadInterstitial()
	  {
		  // Alternates ad types: with a cached video, the first call shows the video and sets the
		  // flag false, and the next call shows an interstitial and sets it back to true. If no
		  // video is cached, an interstitial is shown and the flag stays true, so the next call
		  // tries the video again.
		  if( Chartboost.hasRewardedVideo("Default") && getInstance().nextAdIsRewarded )
		  {
			getInstance().log( "onLoadInterstitial - showRewardedVideo" );
			Chartboost.showRewardedVideo("Default");
			getInstance().nextAdIsRewarded = false;
		  }
		  else
		  {
			getInstance().log( "onLoadInterstitial - showInterstitial" );
			Chartboost.showInterstitial("Default");
			getInstance().nextAdIsRewarded = true;
		  }
	  }
	  
	  /**
	   * Bypasses the alternation and leaves nextAdIsRewarded unchanged.
	   */
	  public static void onLoadJustInterstitial()
	  {
		  	getInstance().log( "onLoadJustInterstitial" );
		  	Chartboost.showInterstitial("Default");
	  }

	  public static void onLoadRewardedVideo()
	  {
			getInstance().log( "onLoadRewardedVideo" );
		  	Chartboost.showRewardedVideo("Default");
	  }
	  
	  public static void onHasRewardedVideo()
	  {
		  // The answer is sent as an SNB message named hasRewardedVideo rather than returned to
		  // the caller.
		  boolean flag = Chartboost.hasRewardedVideo("Default");
			getInstance().log( "onHasRewardedVideo => " + flag );

				try
				{
					// build a SNB request with sAction and bHasRewardedVideo as parameters
					SNBRequest onHasRewardedVideoRequest = new SNBRequest( "com.cyrerio.macha" );
					onHasRewardedVideoRequest.addParameter( "sAction", "hasRewardedVideo" );
					onHasRewardedVideoRequest.addParameter( "bHasRewardedVideo", flag );

					// send the request to our SNB extension
					SNB.getInstance().sendRequest( onHasRewardedVideoRequest );
				}
				catch (Exception e)
				{
					getInstance().log( e.getMessage() );
				}
	  }

	  public static void onLoadMoreApps()
	  {
		  // Does nothing until init has run.
		  if( getInstance().isInitialized() )
		  {
			getInstance().log( "onLoadMoreApps" );
		  	Chartboost.showMoreApps("Default");
		  }
	  }
	  
	  public boolean isInitialized()
	  {
		  // logE is silent when DEBUG is false, so an uninitialized call then just does nothing
		  // without any message.
		  if( !initialized )
		  {
			getInstance().logE( "MACHA has not been initialized, aborting action! - call MACHA.getInstance().init(this) in your Main Activity to solve this problem." );
		  }
		  
		  return initialized;
	  }
}
