/*
 * Starts the main activity through Host.start and checks what creating it must do: initialize
 * every plug-in, bind LocalService, put a LinearLayout first in its root layout, and register
 * InAppBilling as the SNB listener for its namespace. Destroying the activity must then release
 * that binding, MAFA's initialization and that listener. In between, a login is started through
 * MAFA and an activity result is delivered, and the Facebook log tag shows whether the activity
 * passed the result on.
 */
package com.modernstark.monsterisland;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrerio.inappbilling.InAppBilling;
import com.cyrerio.macha.android.MACHA;
import com.cyrerio.mafa.android.MAFA;
import com.cyrerio.mask.android.MASK;
import com.cyrerio.maweb.android.MAWEB;
import com.cyrerio.mobfox.android.Mobfox;
import com.cyrerio.snb.SNB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void activityJoinsEveryPartAndLetsGoOnDestroy() throws Exception {
		ActivityController<MonsterIsland_GooglePlay_SD_All_Cpp> app = Host.start();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(MAFA.getInstance().isInitialized() && MASK.getInstance().isInitialized() && MAWEB.getInstance().isInitialized()
				&& MACHA.getInstance().isInitialized() && Mobfox.getInstance().isInitialized());
		ViewGroup layout = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue("Tapjoy's ad container", layout.getChildAt(0) instanceof LinearLayout);
		assertEquals("LocalService bound", 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// The listeners map is private, so it is read by reflection. The same Field is read again
		// after destroy.
		Field listeners = SNB.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertSame(InAppBilling.getInstance(), ((Map<?, ?>) listeners.get(SNB.getInstance())).get(InAppBilling.NAMESPACE));

		MAFA.onSetup("app_1", "");
		MAFA.onCallAPI("me/login", null, null, null, null, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		app.get().onActivityResult(32665, Activity.RESULT_OK, new Intent());
		// The log line authorizeCallback(32665, -1) shows that the activity passed the request
		// code and RESULT_OK, which is -1, on to the Facebook side.
		assertTrue(ShadowLog.getLogsForTag("Facebook").stream().anyMatch(log -> log.msg.equals("authorizeCallback(32665, -1)")));

		app.destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertFalse(MAFA.getInstance().isInitialized());
		assertFalse(((Map<?, ?>) listeners.get(SNB.getInstance())).containsKey(InAppBilling.NAMESPACE));
	}
}
