/*
 * Shows a single web view on top of an Android activity and passes messages both ways between its
 * page and native code. Static on* calls from the native side store the requested content,
 * position and visibility in the one shared instance and post Runnables to the UI thread, which
 * build, resize, show, hide or destroy the views. init must run first with a non-null Activity, or
 * every on* call except onSendToJavaScript does nothing. The instance is also the page's
 * JavaScript bridge ("JSInterface") and the view's WebViewClient, so page messages and load
 * results reach the native methods onReceivedFromJavaScript and onReceivedResponse.
 */
package com.cyrerio.maweb.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MAWEB extends WebViewClient {
	
	public static final String LOG_TAG = "MAWEB-JAVA";
	/**
	 * While false, log writes nothing.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Created on the first getInstance call; every static method and Runnable works on this one
	 * object.
	 */
	private static MAWEB instance = null;
	
	private Activity activity;
	
	/**
	 * At most one of url, html and localPath is non-null, because each load call sets one and
	 * clears the other two.
	 */
	private String url = null;
	private String html = null;
	private String localPath = null;
	private LinearLayout linearLayout = null;
	private WebView webView = null;
	/**
	 * Pixel values. left and top become the container's padding, and width and height become the
	 * WebView's layout size, so the default is a 200 by 200 view in the top-left corner.
	 */
	private int left = 0;
	private int top = 0;
	private int width = 200;
	private int height = 200;
	
	/**
	 * Written on the calling thread and read later by the UI-thread Runnables, so each Runnable
	 * applies the value current when it runs.
	 */
	private boolean visible = false;
	/**
	 * Set by onReceivedError and cleared at every new load, so onPageFinished can tell a failed
	 * load from a good one.
	 */
	private boolean pageLoadError = false;
	private boolean initialized = false;

	/*******************
	 * Logging methods *
	 *******************/
	public void log(String tosend){
		if(DEBUG){
			Log.e(LOG_TAG, tosend);
		}
	}
	public void logE(String tosend){
	}
	
	/*********************************************************************
	 * Build of MAWEB class with singleton pattern (one only instance)   *
	 *********************************************************************/
	private MAWEB(){}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MAWEB getInstance(){
		if(instance == null){
			instance = new MAWEB();
		}
		return instance;
	}
	
	/********************
	 * Native functions *
	 ********************/
	public void init(Activity activity){
		this.log("init()");
		
		// onDestroy runs right after this so that views left from an earlier activity are removed
		// and the stored content is cleared.
		getInstance().activity = activity;
		
		if(activity != null){
			this.initialized = true;
		}
		
		onDestroy();
	}
	public static void onShow(){
		
		getInstance().log("onShow()");
		
		if(getInstance().isInitialized()){
			// Posts a Runnable only when the flag actually changes, so repeated calls do no UI
			// work. Because the flag is set before the post, createViews builds the container
			// already visible.
			if(getInstance().visible == false){
				getInstance().visible = true;

				if(getInstance().webView != null){
					getInstance().activity.runOnUiThread(getInstance().updateViewVisibility);
				}else{
					getInstance().activity.runOnUiThread(getInstance().createViews);
				}
			}
		}
	}
	public static void onHide(){
		
		getInstance().log("onHide()");
		
		if(getInstance().isInitialized()){
			if(getInstance().visible == true){
				getInstance().visible = false;

				getInstance().activity.runOnUiThread(getInstance().updateViewVisibility);
			}
		}
	}
	public static void onDestroy(){
		
		getInstance().log("onDestroy()");
		
		if(getInstance().isInitialized()){
			getInstance().visible = false;

			// The Runnable runs later on the UI thread, but the content fields below are cleared
			// at once on the calling thread.
			getInstance().activity.runOnUiThread(getInstance().destroyViews);
			
			getInstance().url = null;
			getInstance().html = null;
			getInstance().localPath = null;
		}
	}
	public static void onLoadHtml(String html){
		
		// If the string is shorter than 50 characters, Math.min keeps substring within bounds.
		getInstance().log("onLoadHtml(" + html.substring(0, Math.min(50, html.length())) + "...)");
		
		if(getInstance().isInitialized()){
			getInstance().url = null;
			getInstance().html = html;
			getInstance().localPath = null;

			// The first load builds the views, which then load the content themselves. The
			// container stays hidden unless onShow already ran, and onPageFinished calls onShow
			// after a successful load.
			if(getInstance().webView == null){
				getInstance().activity.runOnUiThread(getInstance().createViews);
			}else{
				getInstance().activity.runOnUiThread(getInstance().loadViewContent);
			}
		}
	}
	public static void onLoadLocal(String localPath){
		
		getInstance().log("onLoadLocal(" + localPath + ")");
		
		if(getInstance().isInitialized()){
			if(localPath.indexOf("file:///") != 0){
				localPath = "file:///android_asset/" + localPath;
			}
			
			getInstance().url = null;
			getInstance().html = null;
			getInstance().localPath = localPath;

			if(getInstance().webView == null){
				getInstance().activity.runOnUiThread(getInstance().createViews);
			}else{
				getInstance().activity.runOnUiThread(getInstance().loadViewContent);
			}
		}
	}
	public static void onLoadUrl(String url){

		getInstance().log("onLoadUrl(" + url + ")");
		
		if(getInstance().isInitialized()){
			getInstance().url = url;
			getInstance().html = null;
			getInstance().localPath = null;

			if(getInstance().webView == null){
				getInstance().activity.runOnUiThread(getInstance().createViews);
			}else{
				getInstance().activity.runOnUiThread(getInstance().loadViewContent);
			}
		}
	}
	public static void onSetDimensions(int left, int top, int width, int height){

		getInstance().log("setDimensions(" + left + ", " + top + ", " + width + ", " + height + ")");
		
		if(getInstance().isInitialized()){
			getInstance().left = left;
			getInstance().top = top;
			getInstance().width = width;
			getInstance().height = height;

			// With no WebView yet, the new values are only stored, and createViews applies them
			// when it builds the view.
			if(getInstance().webView != null){
				getInstance().activity.runOnUiThread(getInstance().updateWebViewDimensions);
			}
		}
	}
	
	/**
	 * Called from JavaScript, forwards parameters to the native side
	 */
	@JavascriptInterface
	public void sendToShiva(String sParam0){
		
		// The shorter overloads pad the missing arguments with empty strings, so the native
		// callback always receives seven values.
		this.sendToShiva(sParam0, "", "", "", "", "", "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1){
		
		this.sendToShiva(sParam0, sParam1, "", "", "", "", "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1, String sParam2){
		
		this.sendToShiva(sParam0, sParam1, sParam2, "", "", "", "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1, String sParam2, String sParam3){
		
		this.sendToShiva(sParam0, sParam1, sParam2, sParam3, "", "", "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1, String sParam2, String sParam3, String sParam4){
		
		this.sendToShiva(sParam0, sParam1, sParam2, sParam3, sParam4, "", "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5){
		
		this.sendToShiva(sParam0, sParam1, sParam2, sParam3, sParam4, sParam5, "");
	}
	@JavascriptInterface
	public void sendToShiva(String sParam0, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6){
		
		this.log("sendToShiva(" + sParam0 + ")");
		
		this.onReceivedFromJavaScript(sParam0, sParam1, sParam2, sParam3, sParam4, sParam5, sParam6);
	}
	
	/**
	 * Receive parameters from JavaScript
	 */
	public native void onReceivedFromJavaScript(String sParam0, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6);
	public static void onSendToJavaScript(String sParam0, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6){
		
		getInstance().log("onSendToJavaScript");
		
		// With no WebView the message is dropped and nothing is queued.
		if(getInstance().webView != null){
			
			getInstance().log("onSendToJavaScript call");
			
			// Queued, so that each posted call delivers its own message even when the UI thread runs later
			getInstance().toJavaScript.add(new String[]{sParam0, sParam1, sParam2, sParam3, sParam4, sParam5, sParam6});
			getInstance().activity.runOnUiThread(getInstance().callJavaScript);
		}
	}
	
	
	/**
	 * Receive from WebView
	 */
	public native void onReceivedResponse(String rType, String status, String text0, String text1);
	
	/**
	 * Others useful attributes
	 */
	private final Queue<String[]> toJavaScript = new ConcurrentLinkedQueue<String[]>();
	
	/**
	 * Logs through logE when init has not given an Activity, then returns the flag. Every static
	 * on* call except onSendToJavaScript checks this first.
	 */
	public boolean isInitialized(){
		
		if(this.initialized == false){
			
			getInstance().logE("MAWEB has not been initialized, aborting action! - call MAWEB.getInstance().init(this) in your Main Activity to solve this problem.");
		}
		
		return this.initialized;
	}
	
	// Escape a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value){
		// A null value becomes the text null, which callJavaScript wraps in quotes, so JavaScript
		// receives the string 'null'.
		if(value == null){
			return "null";
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	
	/**
	 * Runnables to modify ui
	 */
	
	// Method to create webView
	public Runnable createViews = new Runnable(){
	    public void run(){

	    	// The container fills the activity's content area and is added only once. Its padding
	    	// then places the WebView at left and top.
	    	if(getInstance().linearLayout == null){
				getInstance().linearLayout = new LinearLayout(getInstance().activity);
				getInstance().activity.addContentView(getInstance().linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.TOP | Gravity.LEFT));
	    	}
	    	
			if(getInstance().visible){
				getInstance().linearLayout.setVisibility(View.VISIBLE);
			}else{
				getInstance().linearLayout.setVisibility(View.GONE);
			}
			
	    	if(getInstance().webView == null){
				getInstance().webView = new WebView(getInstance().activity);
				getInstance().webView.getSettings().setJavaScriptEnabled(true);
		    	
		    	// Setup javascript interface
				getInstance().webView.addJavascriptInterface(getInstance(), "JSInterface");
		    	
				// Setup WebChromeClient
		    	getInstance().webView.setWebChromeClient(new WebChromeClient(){
	            	public boolean onConsoleMessage(ConsoleMessage cm){
	            		
	            		Log.d("MAWEBVIEW", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
	            		
	            		// Returning true marks the console message as handled after it is written
	            		// to the log.
	            		return true;
	            	}
	            });
				
				// Scroll bars overlay the content
		    	getInstance().webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		    	
		    	// Fit the page to the view width
		    	if(getInstance().forceWideViewPortAndOverviewMode){
			    	// Read only when the WebView is created, so it affects only views built
			    	// afterward.
			    	getInstance().webView.getSettings().setLoadWithOverviewMode(true);
			    	getInstance().webView.getSettings().setUseWideViewPort(true);
		    	}

		    	// Create webViewClient
		    	getInstance().webView.setWebViewClient(getInstance());
		    	
		    	// Add View
		    	getInstance().linearLayout.addView(getInstance().webView, new LinearLayout.LayoutParams(getInstance().width, getInstance().height));
	    	}else{
		    	// Resize View
	    		getInstance().webView.setLayoutParams(new LinearLayout.LayoutParams(getInstance().width, getInstance().height));
	    	}
	    	
			getInstance().linearLayout.setPadding(getInstance().left, getInstance().top, 0, 0);

			// Posted rather than called, so the content loads in a later UI-thread pass after the
			// views above are set up.
			getInstance().activity.runOnUiThread(getInstance().loadViewContent);
	    }
	};
	
	// Method to update webView content
	public Runnable loadViewContent = new Runnable(){
	    public void run(){

	    	if(getInstance().webView != null){
				// Checks url, then html, then localPath. Each branch stops any load in progress,
				// reports "started" with the source to onReceivedResponse and clears pageLoadError
				// for the new load.
				if(getInstance().url != null){
					getInstance().webView.stopLoading();
					getInstance().webView.loadUrl(getInstance().url);
					getInstance().onReceivedResponse("msg", "started", getInstance().url, "");
					getInstance().pageLoadError = false;
				}else if(getInstance().html != null){
					getInstance().webView.stopLoading();
					// The null base URL and the "utf-8" encoding apply to the given HTML string.
					getInstance().webView.loadDataWithBaseURL(null, getInstance().html, "text/html", "utf-8", null);
					getInstance().onReceivedResponse("msg", "started", "html", "");
					getInstance().pageLoadError = false;
				}else if(getInstance().localPath != null){
					getInstance().webView.stopLoading();
					getInstance().webView.loadUrl(getInstance().localPath);
					getInstance().onReceivedResponse("msg", "started", getInstance().localPath, "");
					getInstance().pageLoadError = false;
				}
				
				getInstance().webView.setBackgroundColor(0xFF3E86A0);
	    	}
	    }
	};

	// Method to update webView dimensions
	public Runnable updateWebViewDimensions = new Runnable(){
	    public void run(){

	    	if(getInstance().webView != null){
				getInstance().webView.setLayoutParams(new LinearLayout.LayoutParams(getInstance().width, getInstance().height));
				getInstance().linearLayout.setPadding(getInstance().left, getInstance().top, 0, 0);
	    	}
	    }
	};

	// Method to update webView
	public Runnable updateViewVisibility = new Runnable(){
	    public void run(){

	    	// Does nothing before createViews has built both views, so onHide before the first
	    	// load changes only the flag.
	    	if(getInstance().linearLayout != null && getInstance().webView != null){
				if(getInstance().visible){
					getInstance().linearLayout.setVisibility(View.VISIBLE);
				}else{
					getInstance().linearLayout.setVisibility(View.GONE);
				}
	    	}
	    }
	};
	
	// Method to destroy webView
	public Runnable destroyViews = new Runnable(){
	    public void run(){
	    	
	    	// The container is hidden and its reference dropped, so the next createViews builds
	    	// and adds a fresh one.
	    	if(getInstance().linearLayout != null && getInstance().webView != null){
		    	getInstance().linearLayout.removeView(getInstance().webView);
	    		getInstance().linearLayout.setVisibility(View.GONE);
		    	getInstance().linearLayout.destroyDrawingCache();
	    		getInstance().linearLayout = null;
	    	}
	    	
	    	if(getInstance().webView != null){
				getInstance().webView.destroy();
				getInstance().webView = null;
	    	}
	    }
	};
	
	// Method to call JavaScript function
	public Runnable callJavaScript = new Runnable(){
	    public void run(){
	    	// Takes one queued message per run. onSendToJavaScript posts one run for each message
	    	// it queues, so messages go out in the order they were sent, even if several runs pile
	    	// up.
	    	String[] p = getInstance().toJavaScript.poll();
	    	
	    	if(getInstance().webView != null && p != null){
		    	getInstance().log("javascript:receivedFromShiva(...)");
		    	// Every argument is escaped and single-quoted, so the page's receivedFromShiva
		    	// function receives seven strings.
		    	getInstance().webView.loadUrl("javascript:receivedFromShiva(" + "'" + escapeJs(p[0]) + "','" + escapeJs(p[1]) + "','" + escapeJs(p[2]) + "','" + escapeJs(p[3]) + "','" + escapeJs(p[4]) + "','" + escapeJs(p[5]) + "','" + escapeJs(p[6]) + "')");
	    	}
	    }
	};
	
	/***************************
	 * WebViewClient callbacks *
	 ***************************/
	// Return true to stop url and tell android skip this url, else return false to continue url
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Every navigation the page starts loads in this same WebView, and returning true stops
		// the WebView from handling it on its own. The error flag is cleared because a new load
		// begins.
		this.webView.loadUrl(url);
		this.pageLoadError = false;

		return true;
	}	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
	@Override
	public void onPageFinished(WebView view, String url){
		
		// "finished" is reported for every load, failed or not, before the success check below.
		this.onReceivedResponse("msg", "finished", url, "");

		String title = view.getTitle();
		
		// A page without a title gives null, so it is replaced with an empty string before the
		// contains test.
		if(title == null){
			title = "";
		}
		
		// A load counts as good only if no error was flagged since it began and its title does not
		// contain "Object not found". Then "success" is reported and the view is shown; otherwise
		// it stays hidden.
		if(this.pageLoadError == false && title.contains("Object not found") == false){

			Log.d(LOG_TAG, "onPageFinished");

			this.onReceivedResponse("msg", "success", url, "");

			onShow();
		}else{

			Log.d(LOG_TAG, "onPageFinished - error");

			onHide();
		}
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){

		// Setting the flag makes the onPageFinished call for this load hide the view instead of
		// showing it.
		this.pageLoadError = true;

		onHide();
		
		Log.d(LOG_TAG, "onReceivedError");
		
		// The error code is sent as decimal text, so error code -2 arrives as "-2".
		this.onReceivedResponse("error", Integer.toString(errorCode), description, failingUrl);
	}
	

	/***********************************************************
	 * WebView option: load pages with wide viewport and       *
	 * overview mode                                           *
	 ***********************************************************/
	
	private boolean forceWideViewPortAndOverviewMode = false;
}
