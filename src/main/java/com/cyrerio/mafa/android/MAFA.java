/*
 * Bridges native code to the Facebook Android SDK through one shared MAFA object that queues a
 * single command at a time. The host calls init with its Activity, then onSetup with an app id and
 * comma-separated permissions, which builds the Facebook and AsyncFacebookRunner objects.
 * onCallAPI stores the command and its parameters in the lastCmd fields and calls
 * authorizeFacebook. If the session is already valid, onAuthFinished runs at once; otherwise
 * authorizeRunnable opens the login dialog, and its listener calls onAuthFinished later.
 * onAuthFinished posts the matching command Runnable to the UI thread, and every outcome goes back
 * to native code through onReceivedResponse as a command, a status and message strings.
 */
package com.cyrerio.mafa.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Settings;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Native code reaches the object through the static entry points and getInstance(); all state
 * lives in that one instance.
 */
public class MAFA {
	/**
	 * The status strings sent back as sStatus match these values, though the code writes the
	 * literals directly.
	 */
	public static final String LOG_TAG = "MAFA-JAVA";
	public static final String RETURN_SUCCESS = "success";
	public static final String RETURN_ERROR = "error";
	public static final String RETURN_CANCEL = "cancel";
	/**
	 * While false, log and logE print nothing, so every log call in this class is silent.
	 */
	private static final boolean DEBUG = false;
	/**
	 * onSetup splits permissions on this comma with no trimming, so "a, b" yields the entries "a"
	 * and " b".
	 */
	private static final String PERMISSIONS_DELIMITER = ",";

	/**
	 * onDestroy sets this to null, so the next getInstance() builds a fresh object, and init and
	 * onSetup must then be called again.
	 */
	private static MAFA instance = null;
	private boolean error = false;
	/**
	 * Set only by the authorize dialog's onCancel, after it has already sent "cancel".
	 * onAuthFinished(false) checks it so it does not send a second "error" response.
	 * authorizeFacebook clears it before each command.
	 */
	private boolean canceled = false;
	private boolean initialized = false;
	/**
	 * Becomes true only when onSetup gets a non-empty app id; onCallAPI and onActivityResult do
	 * nothing until it is true.
	 */
	private boolean isSetup = false;
	/**
	 * Holds the text for the toast Runnable, which reads this field when it runs on the UI thread
	 * rather than when toast() is called.
	 */
	private String toastMsg = null;
	private SharedPreferences mSharedPrefs = null;

	/**
	 * The pending command and its raw parameters. They are stored before authorization because the
	 * login dialog finishes asynchronously, and the command Runnables read these fields only when
	 * they run. A newer onCallAPI call overwrites them.
	 */
	private String lastCmd = null;
	private String lastCmdParam0 = null;
	private String lastCmdParam1 = null;
	private String lastCmdParam2 = null;
	private String lastCmdParam3 = null;
	private String lastCmdParam4 = null;
	private String lastCmdParam5 = null;
	private String lastCmdParam6 = null;
	
	private String APP_ID = null;
	/**
	 * A set, so duplicate permissions such as "a,a" collapse to a single entry.
	 */
	private Set<String> PERMISSIONS = null;

	private Facebook facebook;
	private AsyncFacebookRunner facebookRunner;
	private Activity activity;
	/**
	 * onAuthFinished ignores any command outside this set. "me/login" is listed so that it passes
	 * this check, but it has no Runnable of its own.
	 */
	private static Set<String> KNOWN_COMMANDS = new HashSet<String>(Arrays.asList(new String[]{	"me/login",
																									"me/logout",
																									"me/photos", 
																									"dialog/apprequests",
																									"dialog/feed",
																									"achievement" }));

	private MAFA() {
	}

	/**
	 * Creates the instance lazily on first use, with no locking.
	 */
	public static MAFA getInstance() {
		if (instance == null) {
			instance = new MAFA();
		}
		return instance;
	}

	/**
	 * A null activity leaves initialized false, so every later call is logged and dropped.
	 */
	public void init( Activity activity) {
		log("init()");
		getInstance().activity = activity;
		if (activity != null) {
			initialized = true;
		}
	}

	/**
	 * Entry point called from native code. Parameter meaning depends on the command: for
	 * me/photos, 0 is a file path and 1 a caption; for dialog/apprequests, 0 to 3 are title,
	 * message, redirect_uri and to; for dialog/feed, 0 to 5 are name, caption, picture, link,
	 * description and actions; for achievement, 0 and 1 are the message and the achievement. If
	 * the object is not initialized or not set up, the call is dropped and produces no response.
	 */
	public static void onCallAPI( String sCmd, String sParam0, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6) {
		getInstance().log("onCallAPI(");
		getInstance().log("sCmd: " + sCmd);
		getInstance().log("sParam0: " + sParam0);
		getInstance().log("sParam1: " + sParam1);
		getInstance().log("sParam2: " + sParam2);
		getInstance().log("sParam3: " + sParam3);
		getInstance().log("sParam4: " + sParam4);
		getInstance().log("sParam5: " + sParam5);
		getInstance().log("sParam6: " + sParam6);
		getInstance().log(")");
		
		if( getInstance().isInitialized() ) {
			if( getInstance().isSetup() ) {
				getInstance().lastCmd = sCmd;
				getInstance().lastCmdParam0 = sParam0;
				getInstance().lastCmdParam1 = sParam1;
				getInstance().lastCmdParam2 = sParam2;
				getInstance().lastCmdParam3 = sParam3;
				getInstance().lastCmdParam4 = sParam4;
				getInstance().lastCmdParam5 = sParam5;
				getInstance().lastCmdParam6 = sParam6;

				// Returns true only when the session is already valid. Otherwise the login dialog
				// has been posted, and its listener later calls onAuthFinished itself.
				boolean alreadyAuthorized = getInstance().authorizeFacebook();
				if( alreadyAuthorized ){
					getInstance().onAuthFinished(true);
				}
			}
		}
	}
		
	/**
	 * Dispatches lastCmd once authorization has resolved. A false value means login failed or was
	 * cancelled, and it is turned into at most one response.
	 */
	public void onAuthFinished(boolean bSuccess) {
		getInstance().log("onAuthFinished(" + bSuccess + ")");
		// Commands...
		if( bSuccess ) {
			String sCmd = getInstance().lastCmd;
			if( KNOWN_COMMANDS.contains(sCmd) ) {		
				// Nothing more to send here: the "me/login" success carrying the token was already
				// sent, either by authorizeFacebook or by the authorize dialog's onComplete.
				if (sCmd.compareTo("me/login") == 0) {
				}

				if (sCmd.compareTo("me/logout") == 0) {
					// Each command Runnable is posted to the UI thread because the SDK dialogs and
					// the logout must be started from there.
					getInstance().activity.runOnUiThread(getInstance().logoutRunnable);
				}

				if( sCmd.compareTo("me/photos") == 0) {
					getInstance().activity.runOnUiThread(getInstance().mePhotosRunnable);
				}
				
				if( sCmd.compareTo("dialog/apprequests") == 0) {
					getInstance().activity.runOnUiThread(getInstance().dialogAppRequestsRunnable);
				}
				if( sCmd.compareTo("dialog/feed") == 0) {
					getInstance().activity.runOnUiThread(getInstance().dialogFeedRunnable);
				}
				if( sCmd.compareTo("achievement") == 0) {
					getInstance().activity.runOnUiThread(getInstance().achievementRunnable);
				}
				
			}
		} else {
			// Example: if the user cancels, onCancel sends "cancel" and sets canceled, so nothing
			// more is sent here; if the SDK reports an error, canceled is still false and exactly
			// one "error" is sent.
			if (getInstance().canceled == false) 				
				getInstance().onReceivedResponse(getInstance().lastCmd, "error", "Facebook authentication failed.", "", "");
		}
	}

	/**
	 * Called from native code after init. It reports the app install on every call, before the
	 * initialized check, and then rebuilds the Facebook objects. With an empty app id, APP_ID and
	 * isSetup keep whatever values they already had, and the objects are built from that old id.
	 */
	public static void onSetup(String sAppId, String sPermissions ) {
		getInstance().log("onSetup(");
		getInstance().log("sAppId: " + sAppId);
		getInstance().log("sPermissions: " + sPermissions);
		getInstance().log(")");
		
		// report the app install to Facebook
		getInstance().log("call facebook mobile installs begin");
		Settings.publishInstallAsync(getInstance().activity, sAppId);
		getInstance().log("call facebook mobile installs end");
		
		if( getInstance().isInitialized() ) {
			if(sAppId != null && sAppId.length() > 0) {
				getInstance().APP_ID = sAppId;
				getInstance().isSetup = true;
			}
			
			if( sPermissions != null && sPermissions.length() > 0 ){
				// For example, "a,b" gives the set {a, b}; an empty or null string gives an empty
				// set, so the login asks for no extra permissions.
				getInstance().PERMISSIONS = new HashSet<String>(Arrays.asList(sPermissions.split(PERMISSIONS_DELIMITER)));				
			} else { 
				getInstance().PERMISSIONS = new HashSet<String>();
			}
			// Replacing these objects on each onSetup call drops the session state held by the
			// previous Facebook object.
			getInstance().facebook = new Facebook(getInstance().APP_ID);
            getInstance().facebookRunner = new AsyncFacebookRunner(getInstance().facebook);
		}
	}
	
	/**
	 * The host Activity must forward its onActivityResult here. This hands the result to
	 * facebook.authorizeCallback so the login flow started by authorizeRunnable can reach its
	 * listener.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent intent) {
		getInstance().log("onActivityResult(" + requestCode + "," + resultCode + ")");	
		
		if( intent == null ) {
			getInstance().log("data is null!");	
		} else {
			getInstance().log("data is NOT null");	
		}
		
		if( getInstance().isInitialized() ) {
			if( getInstance().isSetup() ) {
				Log.d("MAFA", "onActivityResult - doing check");
				if (facebook != null)
				{
					Log.d("MAFA", "onActivityResult - not null");
					facebook.authorizeCallback(requestCode,resultCode,intent);

				}
			}
		}
		
	}

	/**
	 * Posted to the UI thread by authorizeFacebook whenever the session is not valid. The
	 * permissions are passed as an array built from the set, so their order is not fixed.
	 */
	private Runnable authorizeRunnable = new Runnable() {
		public void run() {
			try {
				facebook.authorize(MAFA.getInstance().activity,
						MAFA.getInstance().PERMISSIONS.toArray(new String[0]),
						new Facebook.DialogListener() {
							public void onComplete(Bundle values) {
								String token = facebook.getAccessToken();
								MAFA.getInstance().log("facebook.authorize -> complete. token="+ token);
								// The "me/login" success with the token is always sent first, even
								// when the pending command is another one. The native side then
								// receives this response before the result of the real command.
								MAFA.getInstance().onReceivedResponse("me/login", "success", token, "", "");
								MAFA.getInstance().onAuthFinished(true);
							}
		
							// onAuthFinished(false) reports the error once, because canceled is
							// false.
							@Override
							public void onFacebookError(FacebookError e) {
								// onAuthFinished(false) reports the error once, because canceled
								// is false.
								MAFA.getInstance().log("facebook.authorize -> error:"+ e.getErrorType() + " / " + e.getMessage());
								MAFA.getInstance().toast("Facebook authentication failed. Sorry, you won't be able to use Facebook features right now. Please check your internet connection.");
								e.printStackTrace();
								MAFA.getInstance().onAuthFinished(false);
							}
		
							@Override
							public void onError(DialogError e) {
								MAFA.getInstance().log("facebook.authorize -> error:"+ e.getMessage());
								MAFA.getInstance().toast("Facebook authentication failed. Sorry, you won't be able to use Facebook features right now. Please check your internet connection.");
								e.printStackTrace();
								MAFA.getInstance().onAuthFinished(false);
							}
		
							@Override
							public void onCancel() {
								MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "cancel", "", "", "");
								MAFA.getInstance().log("facebook.authorize -> canceled");
								// Set after "cancel" has been sent and before
								// onAuthFinished(false), so that call sends nothing more.
								MAFA.getInstance().canceled = true;
								MAFA.getInstance().onAuthFinished(false);
							}
		
						});
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Facebook authentication failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};

	
	/**
	 * Logs out through the async runner and passes lastCmd as the request state. The listeners
	 * read that state back as properties and fall back to the current lastCmd only when it is
	 * null, so the reported command is the one captured when the request started.
	 */
	private Runnable logoutRunnable = new Runnable() {
		public void run() {
			try {
					MAFA.getInstance().facebookRunner.logout(MAFA.getInstance().activity, new AsyncFacebookRunner.RequestListener() {
						@Override
						public void onComplete(String response, Object properties) {
							String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
							MAFA.getInstance().onReceivedResponse(sCmd, "success", "", "", "");
						}

						@Override
						public void onIOException(IOException e, Object properties) {
							MAFA.getInstance().log("me/logout -> error: IO / " + e.getMessage());
							String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
							MAFA.getInstance().onReceivedResponse(sCmd, "error", "Logout failed.", "", "");
						}

						@Override
						public void onFileNotFoundException(FileNotFoundException e, Object properties) {
							MAFA.getInstance().log("me/logout -> error: FNF / " + e.getMessage());
							String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
							MAFA.getInstance().onReceivedResponse(sCmd, "error", "Logout failed.", "", "");
						}

						@Override
						public void onMalformedURLException(MalformedURLException e, Object properties) {
							MAFA.getInstance().log("me/logout -> error: URL-malformed / " + e.getMessage());
							String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
							MAFA.getInstance().onReceivedResponse(sCmd, "error", "Logout failed.", "", "");
						}

						@Override
						public void onFacebookError(FacebookError error, Object properties) {
							String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
							MAFA.getInstance().onReceivedResponse(sCmd, "error", "Logout failed.", "", "");
						}
					}, MAFA.getInstance().lastCmd);
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Logout failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};

	/**
	 * Uploads the image file named by lastCmdParam0 to me/photos, with lastCmdParam1 as its
	 * caption.
	 */
	private Runnable mePhotosRunnable = new Runnable() {
		public void run() {
			try {
				// readBytes returns null only on an IOException. A missing file is one case, since
				// FileNotFoundException is an IOException. An empty file yields a zero-length
				// array.
				byte[] data = MAFA.getInstance().readBytes(MAFA.getInstance().lastCmdParam0);
				
				Bundle params = new Bundle();
				// The bundle is filled before the check below, but it is only sent when the data
				// is non-empty.
				params.putByteArray("photo", data);
				params.putString("caption", MAFA.getInstance().lastCmdParam1);
				
				// A missing or empty image is refused.
				if (data != null && data.length > 0) {
					// A POST with the raw image bytes; lastCmd is passed as state so each listener
					// reports the command captured at request time.
					MAFA.getInstance().facebookRunner.request("me/photos", params, "POST",
							new AsyncFacebookRunner.RequestListener() {
								@Override
								public void onComplete(String response,
										Object properties) {
									String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
									MAFA.getInstance().onReceivedResponse(sCmd, "success", "", "", "");
								}

								@Override
								public void onIOException(IOException e,
										Object properties) {
									MAFA.getInstance().log("me/photos -> error: IO / " + e.getMessage());
									String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
									MAFA.getInstance().onReceivedResponse(sCmd, "error", "Image upload failed.", "", "");

								}

								@Override
								public void onFileNotFoundException(
										FileNotFoundException e, Object properties) {
									MAFA.getInstance().log("me/photos -> error: FNF / " + e.getMessage());
									String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
									MAFA.getInstance().onReceivedResponse(sCmd, "error", "Image upload failed.", "", "");
								}

								@Override
								public void onMalformedURLException(
										MalformedURLException e,
										Object properties) {
									MAFA.getInstance().log("me/photos -> error: URL-malformed / " + e.getMessage());
									String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
									MAFA.getInstance().onReceivedResponse(sCmd, "error", "Image upload failed.", "", "");
								}

								@Override
								public void onFacebookError(FacebookError e,
										Object properties) {
									MAFA.getInstance().log("me/photos -> error:" + e.getErrorType() + " / " + e.getMessage());
									String sCmd = properties != null ? (String) properties : MAFA.getInstance().lastCmd;
									MAFA.getInstance().onReceivedResponse(sCmd, "error", "Image upload failed.", "", "");
								}
							}, MAFA.getInstance().lastCmd);
				} else {
					MAFA.getInstance().log("Image upload failed: image not found or empty.");
					MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Image upload failed: image not found or empty.", "", "");
				}
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Post photo failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};
	
	/**
	 * Opens the apprequests dialog and adds only the parameters that are non-null and non-empty,
	 * so the dialog's own defaults apply to the others.
	 */
	private Runnable dialogAppRequestsRunnable = new Runnable() {
		public void run() {
			try {
				Bundle params = new Bundle();
				
				if(MAFA.getInstance().lastCmdParam0 != null && MAFA.getInstance().lastCmdParam0.length() > 0)
					params.putString("title", MAFA.getInstance().lastCmdParam0);
				
				if(MAFA.getInstance().lastCmdParam1 != null && MAFA.getInstance().lastCmdParam1.length() > 0)
					params.putString("message", MAFA.getInstance().lastCmdParam1);
				
				if(MAFA.getInstance().lastCmdParam2 != null && MAFA.getInstance().lastCmdParam2.length() > 0)
					params.putString("redirect_uri", MAFA.getInstance().lastCmdParam2);
				
				if(MAFA.getInstance().lastCmdParam3 != null && MAFA.getInstance().lastCmdParam3.length() > 0)
					params.putString("to", MAFA.getInstance().lastCmdParam3);
									
				// The dialog listeners read the current lastCmd when they fire, unlike the request
				// listeners, which receive the command as state.
				MAFA.getInstance().facebook.dialog(MAFA.getInstance().activity, "apprequests", params, new Facebook.DialogListener() {
					
					@Override
					public void onComplete(Bundle values) {
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "success", "", "", "");	
					}
					
					@Override
					public void onCancel() {
						String sCmd = MAFA.getInstance().lastCmd;
						MAFA.getInstance().onReceivedResponse(sCmd, "cancel", "", "", "");		
					}
					
					@Override
					public void onError(DialogError e) {
						MAFA.getInstance().log("dialog/apprequests -> error:" + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "", "", "");			
					}
					
					@Override
					public void onFacebookError(FacebookError e) {
						MAFA.getInstance().log("dialog/apprequests -> error:" + e.getErrorType() + " / " + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Image upload failed.", "", "");					
					}
					
				});
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Logout failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};
	
	
	/**
	 * Opens the feed dialog. Parameters 0 to 3 are always put in the bundle, even when null or
	 * empty, while description and actions are added only when non-empty.
	 */
	private Runnable dialogFeedRunnable = new Runnable() {
		public void run() {
			try {
				Bundle params = new Bundle();
				params.putString("name", MAFA.getInstance().lastCmdParam0);
				params.putString("caption", MAFA.getInstance().lastCmdParam1);
				params.putString("picture", MAFA.getInstance().lastCmdParam2);
				params.putString("link", MAFA.getInstance().lastCmdParam3);
				
				if(MAFA.getInstance().lastCmdParam4 != null && MAFA.getInstance().lastCmdParam4.length() > 0)
					params.putString("description", MAFA.getInstance().lastCmdParam4);
				
				if(MAFA.getInstance().lastCmdParam5 != null && MAFA.getInstance().lastCmdParam5.length() > 0)
					params.putString("actions", MAFA.getInstance().lastCmdParam5);
				
				MAFA.getInstance().facebook.dialog(MAFA.getInstance().activity, "feed", params, new Facebook.DialogListener() {
					
					@Override
					public void onComplete(Bundle values) {
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "success", "", "", "");	
					}
					
					@Override
					public void onCancel() {
						String sCmd = MAFA.getInstance().lastCmd;
						MAFA.getInstance().onReceivedResponse(sCmd, "cancel", "", "", "");		
					}
					
					@Override
					public void onError(DialogError e) {
						MAFA.getInstance().log("dialog/feed -> error:" + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "", "", "");			
					}
					
					@Override
					public void onFacebookError(FacebookError e) {
						MAFA.getInstance().log("dialog/feed -> error:" + e.getErrorType() + " / " + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Image upload failed.", "", "");					
					}
					
				});
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Logout failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};
	
	/**
	 * Opens the achievement dialog with lastCmdParam0 as the message and lastCmdParam1 as the
	 * achievement, both put in the bundle unchecked.
	 */
	private Runnable achievementRunnable = new Runnable() {
		public void run() {
			try {
				Bundle params = new Bundle();
				params.putString("message", MAFA.getInstance().lastCmdParam0);
				params.putString("achievement", MAFA.getInstance().lastCmdParam1);
				
				MAFA.getInstance().facebook.dialog(MAFA.getInstance().activity, "achievement", params, new Facebook.DialogListener() {
					
					@Override
					public void onComplete(Bundle values) {
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "success", "", "", "");	
					}
					
					@Override
					public void onCancel() {
						String sCmd = MAFA.getInstance().lastCmd;
						MAFA.getInstance().onReceivedResponse(sCmd, "cancel", "", "", "");		
					}
					
					@Override
					public void onError(DialogError e) {
						MAFA.getInstance().log("achievement -> error:" + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "", "", "");			
					}
					
					@Override
					public void onFacebookError(FacebookError e) {
						MAFA.getInstance().log("achievement -> error:" + e.getErrorType() + " / " + e.getMessage());
						MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "", "", "");
					}
					
				});
			} catch (NullPointerException npe) {
				MAFA.getInstance().onReceivedResponse(MAFA.getInstance().lastCmd, "error", "Logout failed. NP-Error", "", "");
				MAFA.getInstance().log("Facebook caused a null pointer.");
			}
		}
	};
	
	/***** Helper Methods *******************************************************/

	public void toast( String s ) {
		// Storing the text in a field lets the UI-thread Runnable show it. If toast is called
		// again before that Runnable runs, the Runnable shows the newer text.
		toastMsg = s;
		activity.runOnUiThread( new Runnable() {
			public void run() {
				Toast toastMessage = Toast.makeText(MAFA.getInstance().activity, MAFA.getInstance().toastMsg, Toast.LENGTH_LONG);
				toastMessage.show();
			}
		});
	}

	/**
	 * Clears canceled, then returns true only when the object is initialized, set up and the
	 * session is valid. In that case a pending "me/login" is answered at once with the current
	 * token. When the session is invalid, it posts authorizeRunnable and returns false; the result
	 * then arrives through onAuthFinished.
	 */
	public boolean authorizeFacebook() {
		log("authorizeFacebook()");
		canceled = false;
		boolean authorized = false;
		if( getInstance().isInitialized() ) {
			if( getInstance().isSetup() ) {
				if (!facebook.isSessionValid()) {
					log("session invalid -> authorization dialog will be started");
					activity.runOnUiThread(authorizeRunnable);
				} else {
					log("session still valid -> no authorization needed");
					if( lastCmd.compareTo("me/login") == 0 ) {
						getInstance().onReceivedResponse(lastCmd, "success", facebook.getAccessToken(), "", "");
					}
					authorized = true;
				}
			}
		}
		return authorized;
	}

	/**
	 * Reads the whole file into memory in chunks of up to 1024 bytes. The loop stops when
	 * available() reports 0 or read returns -1. An empty file gives a zero-length array, and any
	 * IOException, including one thrown by close, gives null.
	 */
	public byte[] readBytes(String strFilePath) {
		byte[] data = null;
		File file = new File(strFilePath);
		try {
			ByteArrayOutputStream byteMap = new ByteArrayOutputStream();
			InputStream instr = null;
			try {
				instr = new BufferedInputStream(new FileInputStream(file));
				int b = 0;
				byte[] buffer = new byte[1024];
				while (instr.available() > 0) {
					b = instr.read(buffer);
					if (b == -1)
						break;
					byteMap.write(buffer, 0, b);
				}
			} finally {
				// The finally block closes the stream on both the normal and the exception paths,
				// so the file handle is released before the bytes are returned.
				if (instr != null) {
					instr.close();
				}
			}
			data = byteMap.toByteArray();
		} catch (IOException error) {
			log("IOError while reading file: " + strFilePath + " / " + error.getMessage());
		}
		return data;
	}

	
	
	/**
	 * Besides returning the flag, this logs an error each time it is false; every guarded entry
	 * point calls it.
	 */
	public boolean isInitialized() {
		if( initialized == false ) {
			getInstance().logE("MAFA has not been initialized, aborting action! - call MAFA.getInstance().init(this) in your Main Activity to solve this problem.");
		}
		return initialized;
 	}
	
	/**
	 * Like isInitialized, this logs an error whenever it is false, which happens whenever onSetup
	 * has not received a non-empty app id.
	 */
	public boolean isSetup() {
		if( isSetup == false ) {
			getInstance().logE("MAFA has not been set up, aborting action! - call MAFA->onSetup(aAppId, sPermissions) with a valid AppId and permissions (comma separated).");
		}
		return isSetup;
	}

	/***** Loggers *************************************************************/
	
	public void log( String msg ) {
		if (DEBUG)
			Log.d( LOG_TAG, msg);
	}

	public void logE( String msg ) {
		if (DEBUG)
			Log.d(LOG_TAG, "*** MAFA-ERROR *** / " + msg);
	}

	/***** Static Event Handlers ************************************************/

	public static void onDestroy() {
		// Does nothing unless init succeeded. Otherwise it clears the shared state and drops the
		// instance, so any Runnable or listener still pending afterwards reads a new,
		// uninitialized object.
		getInstance().log("onDestroy()");
		if( getInstance().isInitialized() ) {
			getInstance().activity = null;
			getInstance().error = false;
			getInstance().initialized = false;
			getInstance().isSetup = false;
			getInstance().PERMISSIONS = null;
			getInstance().APP_ID = null;
			getInstance().facebook = null;
			getInstance().lastCmd = null;
			getInstance().lastCmdParam0 = null;
			getInstance().lastCmdParam1 = null;
			getInstance().lastCmdParam2 = null;
			getInstance().lastCmdParam3 = null;
			getInstance().lastCmdParam4 = null;
			getInstance().lastCmdParam5 = null;
			getInstance().lastCmdParam6 = null;
			instance = null;
		}
	}

	/******* Native Function Prototypes *****************************************/

	public native void onReceivedResponse( String sCmd, String sStatus, String sMessage, String sDetail1, String sDetail2 );

	/******* Listener Subclasses ************************************************/

	public abstract class BaseDialogListener implements Facebook.DialogListener {
		/**
		 * Subclasses must still supply onComplete. Errors only print a stack trace, and a cancel
		 * is silently ignored.
		 */
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			e.printStackTrace();
		}

		public void onCancel() {
		}
	}

}
