/*
 * Shares content through Android intents, either a generic ACTION_SEND chooser or dedicated mail
 * and SMS intents, and reports each outcome to native code through onReceivedResponse as a status
 * string plus a code. init must be called with a non-null Activity first; until then onShare does
 * nothing and reports nothing. The singleton keeps the last request's arguments and intent, which
 * onDestroy clears. Images are first copied to a fixed-name file under /sdcard and attached as a
 * file URI. Any exception thrown while sharing, including a failed copy, is reported as "error"
 * with the exception message as the code.
 */
package com.cyrerio.mask.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MASK {
  private static final boolean DEBUG = false;
  
  public static final String LOG_TAG = "MASK-JAVA";
    
  /**
   * Types with dedicated handling; any other value, including null, takes the generic share
   * branch.
   */
  private static final Set<String> KNOWN_TYPES = new HashSet<String>(Arrays.asList("mail", "sms"));
  /**
   * Receivers in extra2 are split on this after spaces are removed, e.g. "a, b" becomes {"a",
   * "b"}.
   */
  private static final String EMAIL_RECEIVER_DELIMITER = ",";
  /**
   * Base name of the public image copy; each share overwrites the previous copy with the same
   * extension.
   */
  private static String TMP_IMG_NAME = "m-image";

  private static MASK instance = null;
  
  private Activity activity;
  private String type = null;
  private String imageUri = null;
  private String text = null;
  private String extra0 = null;
  private String extra1 = null;
  private String extra2 = null;
  private boolean error = false;
  private boolean initialized = false;
  private Intent currentIntent = null;
    
  private MASK() {}
  
  public static MASK getInstance() {
    if(instance == null) {
      instance = new MASK();
    }
    
    return instance;
  }
  
  /**
   * initialized is set only for a non-null activity, and onDestroy then clears any state left from
   * an earlier request.
   */
  public void init(Activity activity) {
    log("init()");
    getInstance().activity = activity;
    
    if(activity != null) {
      initialized = true;
    }
    
    onDestroy();
  }
    
  /**
   * For "mail", extra0 is the subject, extra1 the body and extra2 the receivers; the generic and
   * SMS branches use only text and imageUri.
   */
  public static void onShare(String type, String text, String imageUri, String extra0, String extra1, String extra2) {
    getInstance().log("onShare( " + type + " text: " + text + " imageUri: "+imageUri+ " extra0: " + extra0 + " extra1: " + extra1  + " extra2: " + extra2 + " )");
    
    try {
      if (getInstance().isInitialized()) {
        getInstance().type = type;
        getInstance().text = text;
        getInstance().imageUri = imageUri;
        getInstance().extra0 = extra0;
        getInstance().extra1 = extra1;
        getInstance().extra2 = extra2;
        
        if (!KNOWN_TYPES.contains(type)) {
          // generic share ...
          Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  

          getInstance().currentIntent = shareIntent;
          // only text was set ...
          if(text != null && text.length() > 0 && (imageUri == null || imageUri.length() == 0)) {
            // matches() must cover the whole string and '.' excludes line breaks, so "hi <b>x</b>"
            // counts as HTML but any text containing a newline does not.
            boolean containsHTML = text.matches(".*\\<[^>]+>.*");
           
            if (containsHTML) {
              shareIntent.setType("text/html");
              // Html.fromHtml turns the markup into styled text, so receivers get formatted
              // content rather than raw tags.
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
            }
            else {
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
          }
          
          // only an image was set ...
          if((text == null || text.length() == 0) && imageUri != null && imageUri.length() > 0) {
            // The extension comes from the source path, e.g. ".../pic.png" gives
            // "/sdcard/m-image.png".
            String publicFileUri = "/sdcard/" + TMP_IMG_NAME + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri);
            // The thrown IOException reaches the outer catch and is reported as error code
            // "image_copy_failed".
            if (!copyFile(new File(imageUri), new File(publicFileUri))) throw new IOException("image_copy_failed");
            
            shareIntent.setType("image/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + publicFileUri));
          }
          
          // image and text were set ...
          if(text != null && text.length() > 0 && imageUri != null && imageUri.length() > 0) {
            String publicFileUri = "/sdcard/" + TMP_IMG_NAME + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri);
            if (!copyFile(new File(imageUri), new File(publicFileUri))) throw new IOException("image_copy_failed");
            
            shareIntent.setType("image/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + publicFileUri));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
          }
                
          // Success is reported as soon as the chooser starts, not when the user finishes sharing.
          getInstance().activity.startActivity(Intent.createChooser(shareIntent, "Share with"));
          getInstance().onReceivedResponse("success", "", "", "");
        }
        else {
          // extra0, extra1 and extra2 must be non-null here; a null causes a NullPointerException
          // that the outer catch reports as an error.
          if (type.equals("mail")) {
            String mailId = "";
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.fromParts("mailto", mailId, null));
           
            getInstance().currentIntent = emailIntent;
            
            // HTML detection is based on the body; when the body is empty, the text decides
            // instead.
            boolean containsHTML = extra1.matches(".*\\<[^>]+>.*");
            
            // no body given: check the text instead ...
            if(extra1.length() == 0) {
              containsHTML = text.matches(".*\\<[^>]+>.*");
            }
              
            if (containsHTML) 
              emailIntent.setType("text/html");
            else
              emailIntent.setType("text/plain");
            
            // replace encoded newlines ...
            if(extra0.length() > 0) {
              // "&#xA;" marks an encoded newline and becomes "<br />" for HTML mail or "\n" for
              // plain mail.
              if(containsHTML)
                extra0 = extra0.replace("&#xA;", "<br />"); 
              else
                extra0 = extra0.replace("&#xA;", "\n");
            }
            
            // replace encoded newlines ...
            if(extra1.length() > 0) {
              if(containsHTML)
                extra1 = extra1.replace("&#xA;", "<br />");
              else
                extra1 = extra1.replace("&#xA;", "\n");
            }
            
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, extra0);
            // When extra1 is empty, the branch below overwrites this EXTRA_TEXT with text.
            if (containsHTML)
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(extra1));
            else
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra1);
            
            // no body given: use the text instead ...
            if(extra1.length() == 0) {
              if(containsHTML)
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
              else
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
              
            // The image copy is attached only as a stream; the mail type stays text/html or
            // text/plain.
            if(imageUri != null && imageUri.length() > 0) {
              String publicFileUri = "/sdcard/" + TMP_IMG_NAME + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri);
              if (!copyFile(new File(imageUri), new File(publicFileUri))) throw new IOException("image_copy_failed");
  
              emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + publicFileUri));  
            }
          
            if(extra2.length() > 0) { 
              // With extra2 "a, b", EXTRA_EMAIL receives the array {"a", "b"}.
              emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, extra2.replace(" ", "").split(EMAIL_RECEIVER_DELIMITER));
            }
            
            // check if intent can be resolved ...
            if (isIntentAvailable(getInstance().activity, emailIntent)) {
              getInstance().activity.startActivity(Intent.createChooser(getInstance().currentIntent, "Invite"));
              getInstance().onReceivedResponse("success", "", "", "");
            }
            else {
              getInstance().onReceivedResponse("error", "no_mail_config", "", "");   
            }
          }
          
          // A separate check rather than an else, but type cannot equal both "mail" and "sms", so
          // at most one branch runs.
          if(type.equals("sms")) {
            Context ctx = getInstance().activity;
            // The sms: URI has no recipient; the body travels in the "sms_body" extra.
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
          
            smsIntent.putExtra("sms_body", text);
            PendingIntent.getBroadcast(ctx, 0, smsIntent, 0);  
            
            getInstance().currentIntent = smsIntent;
            
            // check if intent can be resolved ...
            if (isIntentAvailable(getInstance().activity, smsIntent)) {
              getInstance().activity.startActivity(Intent.createChooser(getInstance().currentIntent, "Invite"));
              getInstance().onReceivedResponse("success", "", "", "");
              getInstance().log("SMS intent success");
            }
            else {
              // Unresolvable SMS intents are reported with code "sms".
              getInstance().onReceivedResponse("error", "sms", "", "");   
              getInstance().log("SMS intent error");
            }
          }
        }
      }
    }
    catch(Exception e) {
      // getMessage() may be null, in which case null is passed as the code.
      getInstance().onReceivedResponse("error", e.getMessage(), "", "");
    }
  }

  /**
   * Copies in 512 KiB chunks and closes both streams in finally blocks even when a read or write
   * fails. Returns true only when the whole copy and both closes succeed; any IOException, such as
   * a missing source, is printed and yields false.
   */
  public static boolean copyFile(File source, File dest) {
    boolean resultat = false;
    
    try {
      FileInputStream entree = new FileInputStream(source);
      try {
        FileOutputStream sortie = null;
        try {
          sortie = new FileOutputStream(dest);
          byte[] buffer = new byte[512 * 1024];
          int nbLecture;
      
          while ((nbLecture = entree.read(buffer)) != -1) {
            sortie.write(buffer, 0, nbLecture);
          }
        }
        finally {
          if (sortie != null) {
            sortie.close();
          }
        }
      }
      finally {
        entree.close();
      }
  
      // everything went right ...
      resultat = true;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  
    return resultat;
  }
  
  /**
   * MATCH_DEFAULT_ONLY limits the query to activities in CATEGORY_DEFAULT, which startActivity can
   * resolve implicitly.
   */
  public static boolean isIntentAvailable(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return (list.size() > 0);
  }

  /**
   * Clears only the per-request fields; activity and initialized stay set, so later shares still
   * work.
   */
  public static void onDestroy() {
    getInstance().log("onDestroy()");
    
    if (getInstance().isInitialized()) {
      getInstance().type = null;
      getInstance().text = null;
      getInstance().imageUri = null;
      getInstance().extra0 = null;
      getInstance().extra1 = null;
      getInstance().extra2 = null;
  
      getInstance().currentIntent = null;
    }
  }
  
  /**
   * Logs an error on every uninitialized check, then returns the flag.
   */
  public boolean isInitialized() {
    if(!initialized) {
      getInstance().logE("MASK has not been initialized, aborting action! - call MASK.getInstance().init(this) in your Main Activity to solve this problem.");
    }
    
    return initialized;
  }

  public void log(String msg) {
    if (DEBUG) {
      Log.d(LOG_TAG, msg);
    }
  }
  
  public void logE(String msg) {
    if (DEBUG) {
      Log.e("*******" + LOG_TAG, "*** " + msg);
    }
  }
  
  /**
   * Every call in this file passes "success" or "error" as status and empty message and data.
   */
  public native void onReceivedResponse(String status, String code, String message, String data);
}
