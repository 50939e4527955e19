/*
 * Checks, under Robolectric, that LocalNotificationWrapper turns a schedule call into one
 * RTC_WAKEUP alarm per truncated id, and that firing that alarm posts a notification that opens
 * the main activity. Each test starts from Host.start(), which resets the plug-in singletons and
 * binds LocalService. schedule() notes the clock and reads the next alarm from the shadow
 * AlarmManager. fire() sends the alarm's PendingIntent and drains the main looper, so the
 * notification can be looked up by its integer id. The tests also cover replacement and cancelling
 * by truncated id, suppression while LocalService is listed as running, and a repeated shutdown.
 */
package com.cyrerio.malo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;

import com.modernstark.monsterisland.MonsterIsland_GooglePlay_SD_All_Cpp;
import com.modernstark.monsterisland.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MonsterIsland_GooglePlay_SD_All_Cpp> activity;
	ShadowAlarmManager alarms;

	@Before
	public void start() throws Exception {
		activity = Host.start();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	private ScheduledAlarm schedule(float id, float seconds, String text) {
		long now = System.currentTimeMillis();
		LocalNotificationWrapper.scheduleNotificationInSeconds(id, seconds, text, "ticker", "title", "ok");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The expected time truncates seconds, so 90.7 gives now + 90000 ms. The 300 ms tolerance
		// covers the time between reading the clock and scheduling.
		assertEquals(now + 1000 * (int) seconds, alarm.getTriggerAtMs(), 300);
		return alarm;
	}

	private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
		alarm.operation.send();
		// Idling the main looper runs the work the send queued on the main thread, so the
		// notification is posted before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	@Test
	public void scheduledAlarmPostsNotification() throws Exception {
		// The alarm is scheduled under 7.9f but the notification is looked up under 7, because ids
		// are truncated.
		Notification notification = fire(schedule(7.9f, 90.7f, "text"), 7);
		assertEquals(R.drawable.app_icon, notification.icon);
		assertEquals("ticker", notification.tickerText.toString());
		assertEquals("title", shadowOf(notification).getContentTitle().toString());
		assertEquals("text", shadowOf(notification).getContentText().toString());
		assertEquals(MonsterIsland_GooglePlay_SD_All_Cpp.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sameIdReplacesAlarmAndCancelRemovesIt() throws Exception {
		schedule(4, 120, "other");
		schedule(3, 60, "first");
		// 3 and 3.9 both truncate to 3, so this call replaces the previous alarm. Only ids 3 and 4
		// remain, hence a size of 2, and the surviving alarm carries the latest text.
		ScheduledAlarm alarm = schedule(3.9f, 30, "second");
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("second", shadowOf(alarm.operation).getSavedIntent().getStringExtra("notificationText"));

		// 3.5 also truncates to 3, so this call removes the 3.9 alarm.
		LocalNotificationWrapper.cancelNotification(3.5f);
		LocalNotificationWrapper.cancelNotification(4);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void postsOnlyWhenLocalServiceIsNotRunning() throws Exception {
		ScheduledAlarm alarm = schedule(5, 10, "text");
		ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
		// Neither entry counts as the local service. One is another class in
		// com.modernstark.monsterisland, and the other has LocalService's class name under a
		// different package, so the alarm still posts.
		manager.setServices(Arrays.asList(running("com.modernstark.monsterisland", "Other"), running("other", LocalService.class.getName())));
		assertNotNull(fire(alarm, 5));

		// Clearing the posted notifications makes the later null prove that this fire posted
		// nothing, instead of finding the earlier notification again.
		app.getSystemService(NotificationManager.class).cancelAll();
		manager.setServices(Arrays.asList(running("com.modernstark.monsterisland", LocalService.class.getName())));
		assertNull(fire(alarm, 5));
	}

	private static RunningServiceInfo running(String packageName, String className) {
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = new ComponentName(packageName, className);
		return info;
	}

	@Test
	public void shutdownUnbindsOnce() throws Exception {
		activity.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// Destroying the activity unbinds the LocalService connection once. With unbind now set to
		// throw IllegalArgumentException, the second shutdown passes only if it skips or absorbs a
		// repeated unbind.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		LocalNotificationWrapper.getInstance().shutdown();
	}
}
