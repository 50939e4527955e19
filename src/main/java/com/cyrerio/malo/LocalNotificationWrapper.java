/*
 * Schedules and cancels delayed notifications by registering alarms with the system AlarmManager
 * that broadcast to AlarmReceiver, and keeps the app bound to LocalService. initWrapper must be
 * called first: it stores the context in the singleton and creates the service connection, and the
 * static methods read that context through getInstance(). Each alarm is keyed by its integer id,
 * used as the PendingIntent request code, so cancelNotification rebuilds an intent with the same
 * component and id to find it. AlarmReceiver posts a notification only when LocalService is not
 * running, so the binding here suppresses notifications while the app is alive.
 */
package com.cyrerio.malo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class LocalNotificationWrapper {
  private static final boolean DEBUG = false;
  public static final String LOG_TAG = "LONO-JAVA";
  
  public static int SEED = 0;
  
  private static LocalNotificationWrapper instance = null;
  private Context context;
  
  private LocalService mBoundService;
  /**
   * Lets doUnbindService call unbindService only after a bind has been issued.
   */
  private Boolean mIsBound = false;
  private ServiceConnection mConnection = null;
  
  private LocalNotificationWrapper() {}
  
  public static LocalNotificationWrapper getInstance() {
    if (instance == null) {
      instance = new LocalNotificationWrapper();
    }
    
    return instance;
  }
  
  /**
   * Must run before any schedule or cancel call, which use the stored context; the connection must
   * exist before doBindService hands it to bindService.
   */
  public void initWrapper(Context appContext) {
    log("initWrapper");
    getInstance().context = appContext;
    
    mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
        mBoundService = ((LocalService.LocalBinder) service).getService();
      }
      public void onServiceDisconnected(ComponentName className) {
        mBoundService = null;
      }
    };
    
    doBindService();
  }
  
  public void shutdown() {
    log("shutdown ... bye-bye.");
    doUnbindService();
  }
  
  public void log(String msg) {
    if (DEBUG) {
      Log.d(LOG_TAG, msg);
    }
  }
  
  /**
   * Id and delay arrive as floats and are truncated, e.g. id 3.7 with 90.9 seconds gives request
   * code 3 and an alarm 90 seconds from now. Scheduling the same id again replaces the earlier
   * alarm, since FLAG_UPDATE_CURRENT reuses the matching PendingIntent and updates its extras.
   */
  public static void scheduleNotificationInSeconds(float id, float timeInSeconds, String notificationText, String tickerText, String notificationTitle, String notificationAcceptText) {
    getInstance().log("LocalNotificationWrapper.onScheduleNotificationInSeconds" + id + "/" + timeInSeconds + "/" + notificationText + "/" + tickerText + "/" + notificationTitle + "/" + notificationAcceptText);
    
    // get the actual time ...
    Calendar cal = Calendar.getInstance();
    
    // postpone it ...
    cal.add(Calendar.SECOND, (int) timeInSeconds);
    
    // create the intent ...
    Intent intent = new Intent(getInstance().context, AlarmReceiver.class);
    
    // bind to the service ...
    getInstance().doBindService();
    
    // convert the id ...
    int id_int = (int) id;
    
    // These keys must match the names AlarmReceiver reads back from the bundle.
    intent.putExtra("id_int", id_int);
    intent.putExtra("notificationText", notificationText);
    intent.putExtra("tickerText", tickerText);
    intent.putExtra("notificationTitle", notificationTitle);
    intent.putExtra("notificationAcceptText", notificationAcceptText);
    
    PendingIntent sender = PendingIntent.getBroadcast(getInstance().context, id_int, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) getInstance().context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
  }
  
  /**
   * Extras take no part in PendingIntent matching, so only the component and the truncated id need
   * to match the scheduled alarm.
   */
  public static void cancelNotification(float id) {
    getInstance().log("cancelNotification:" + id);
    
    int id_int = (int) id;
    Intent intent = new Intent(getInstance().context, AlarmReceiver.class);
    intent.putExtra("id_int", id_int);
    PendingIntent sender = PendingIntent.getBroadcast(getInstance().context, id_int, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) getInstance().context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(sender);
  }

  /**
   * BIND_AUTO_CREATE starts LocalService if it is not running.
   */
  void doBindService() {
    context.bindService(new Intent(context, LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
  }
 
  void doUnbindService() {
    if (mIsBound) {
      context.unbindService(mConnection);
      mIsBound = false;
    }
  }
}
