package com.cyrerio.malo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.modernstark.monsterisland.MonsterIsland_GooglePlay_SD_All_Cpp;
import com.modernstark.monsterisland.R;

import java.util.List;

/**
 * Shows a scheduled local notification when its alarm fires, but only when the app's LocalService
 * is not found running.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private String _LOG_TAG = "AlarmReceiver ... ";

	/**
	 * True only when a running service matches both the package name and the LocalService class
	 * name; an empty list gives false.
	 */
	private boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so a match is never cut off by the
		// count limit.
		List<ActivityManager.RunningServiceInfo> srv = manager.getRunningServices(Integer.MAX_VALUE);

		boolean isServiceFound = false;

		for (int i = 0; i < srv.size(); i++) {
			if (srv.get(i).service.getPackageName().equals("com.modernstark.monsterisland")) {
				Log.d(_LOG_TAG, "packagename stimmt uberein !!!");
				if (srv.get(i).service.getClassName().equals("com.cyrerio.malo.LocalService")) {
					Log.d(_LOG_TAG, "getClassName stimmt uberein !!!");
					isServiceFound = true;
				}
			}
		}

		return isServiceFound;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("---------- AlarmReceiver", "onReceive Alarm.");

		// The extras come from scheduleNotificationInSeconds; an intent without extras makes
		// bundle null and the next line throws.
		Bundle bundle = intent.getExtras();
		int id_int = bundle.getInt("id_int");
		CharSequence tickerText = bundle.getString("tickerText");
		CharSequence notificationTitle = bundle.getString("notificationTitle");
		CharSequence notificationText = bundle.getString("notificationText");

		// check if the app's service is running
		boolean appFound = isServiceRunning(context);
		// A running service is taken to mean the app is open, so no notification is shown then.
		if (appFound != true) {
			// create notification only if the app ist not running ...

			// get the notification manager
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			// set the icon
			int icon = R.drawable.app_icon;

			// time of the notification
			long when = System.currentTimeMillis();

			// generate the notification
			Notification notification = new Notification(icon, tickerText, when);
			// Auto-cancel removes the notification once it is tapped; the default sound plays when
			// it is posted.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;

			// needed if we want to relaunch our app ...
			Intent notifyIntent = new Intent(context, MonsterIsland_GooglePlay_SD_All_Cpp.class);

			// set the pending intent: launch the app if the user clicks the notification ...
			PendingIntent intentor = PendingIntent.getActivity(context.getApplicationContext(), id_int, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// set all parameters correctly for the NotificationManager ...
			notification.setLatestEventInfo(context, notificationTitle, notificationText, intentor);

			// show the notification
			mNotificationManager.notify(id_int, notification);
		}
	}
}
