/*
 * Exposes itself to in-process clients: every bind returns the same LocalBinder, whose getService
 * hands back this service object.
 */
package com.cyrerio.malo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by LocalNotificationWrapper; AlarmReceiver takes it running as a sign that the app is open.
 */
public class LocalService extends Service {

	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
