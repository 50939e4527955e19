/*
 * Tests the TapJoy wrapper against the host activity. Calls made outside the span from initTJ to
 * shutdown do nothing, offers need a network connection, point changes answer through named engine
 * callbacks, and the banner lives in a container inside the activity's layout. idle runs the work
 * the wrapper posts to the main thread before results are checked.
 */
package com.cyrerio.majoynaise.android;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapJoyWrapperTest {
	private LinearLayout container;

	@Before
	public void start() throws Exception {
		// android.R.id.content holds the activity's RelativeLayout, and the ad container is
		// expected as that layout's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) Host.start().get().findViewById(android.R.id.content)).getChildAt(0);
		container = (LinearLayout) layout.getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String last() {
		return Engine.calls.get(Engine.calls.size() - 1);
	}

	private static String tapjoyLog() {
		// All Tapjoy messages, each followed by a newline, so an empty log gives "".
		return ShadowLog.getLogsForTag("Tapjoy").stream().map(l -> l.msg).reduce("", (a, b) -> a + b + "\n");
	}

	/**
	 * Touches every entry point, then idles so posted UI work also runs.
	 */
	private static void callEverything() {
		TapJoyWrapper.showOffers();
		TapJoyWrapper.getTapPoints();
		TapJoyWrapper.awardTapPoints(5);
		TapJoyWrapper.spendTapPoints(1);
		TapJoyWrapper.actionComplete("level_1");
		TapJoyWrapper.setAdVisible(true);
		TapJoyWrapper.hideAd();
		idle();
	}

	@Test
	public void callsBeforeInitTJAndAfterShutdownDoNothing() {
		callEverything();
		TapJoyWrapper wrapper = TapJoyWrapper.getInstance();
		TapJoyWrapper.initTJ("app_1", "key_1");
		TapJoyWrapper.shutdown();
		// shutdown leaves a new instance, which has had no initTJ.
		assertNotSame(wrapper, TapJoyWrapper.getInstance());
		callEverything();
		assertEquals("[]", Engine.calls.toString());
		// The log runs from the connection line to auto-refresh being turned off. No call from
		// callEverything adds an engine answer or a banner.
		assertTrue(tapjoyLog(), tapjoyLog().matches("(?s)Connected with app id app_1\n.*Display ad auto-refresh off\n"));
		assertEquals(0, container.getChildCount());
		assertEquals(View.VISIBLE, container.getVisibility());
	}

	@Test
	public void showOffersOnlyWhenOnlineAndActionComplete() {
		TapJoyWrapper.initTJ("app_1", "key_1");
		TapJoyWrapper.showOffers();
		TapJoyWrapper.actionComplete("level_1");
		assertTrue(tapjoyLog().contains("Offer wall opens for app app_1\nAction complete: level_1\n"));
		assertNull(ShadowToast.getTextOfLatestToast());

		ShadowLog.clear();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI; both are set to disconnected, so the device
		// is offline.
		for (int type = 0; type < 2; type++) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		TapJoyWrapper.showOffers();
		idle();
		assertEquals("Sorry, you must be connected to the internet!", ShadowToast.getTextOfLatestToast());
		// Offline, showOffers only shows a toast and never reaches Tapjoy.
		assertEquals("", tapjoyLog());

		// no mobile radio: its type has no NetworkInfo
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ShadowToast.reset();
		TapJoyWrapper.showOffers();
		idle();
		assertEquals("Sorry, you must be connected to the internet!", ShadowToast.getTextOfLatestToast());
		assertEquals("", tapjoyLog());
	}

	@Test
	public void pointsAnswerNewTotalsWithFractionsCut() {
		TapJoyWrapper.initTJ("app_1", "key_1");
		TapJoyWrapper.getTapPoints();
		String got = last();
		assertTrue(got, got.startsWith("TapJoyWrapper.updatePointsCallback(Points, "));
		// Reads the starting total from the callback's last number, so
		// "TapJoyWrapper.updatePointsCallback(Points, 12)" gives 12.
		int total = Integer.parseInt(got.substring(got.lastIndexOf(' ') + 1, got.length() - 1));

		// Amounts are cut to whole points: 5.9 awards 5 and 2.9 spends 2. A start of 12 therefore
		// goes to 17 and then 15, which is total + 3.
		TapJoyWrapper.awardTapPoints(5.9f);
		assertEquals("TapJoyWrapper.awardPointsResponseCallback(Points, " + (total + 5) + ")", last());
		TapJoyWrapper.spendTapPoints(2.9f);
		assertEquals("TapJoyWrapper.spendPointsResponseCallback(Points, " + (total + 3) + ")", last());
		// Spending total + 4 asks for more than the total + 3 held, so it fails and the balance
		// stays as it was.
		TapJoyWrapper.spendTapPoints(total + 4);
		assertEquals("TapJoyWrapper.spendPointsResponseFailedCallback(not enough points)", last());
		// 0.9 is cut to 0, which is refused as not positive.
		TapJoyWrapper.awardTapPoints(0.9f);
		assertEquals("TapJoyWrapper.awardPointsResponseFailedCallback(amount must be positive)", last());
		TapJoyWrapper.getTapPoints();
		assertEquals("TapJoyWrapper.updatePointsCallback(Points, " + (total + 3) + ")", last());
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void bannerShowsAtBottomAndHides() {
		TapJoyWrapper.initTJ("app_1", "key_1");
		TapJoyWrapper.hideAd();
		idle();
		assertEquals(View.INVISIBLE, container.getVisibility());
		TapJoyWrapper.showAd();
		TapJoyWrapper.showAd();
		idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		// The second showAd adds no second banner; the container keeps one child.
		assertEquals(1, container.getChildCount());
		assertEquals("Tapjoy ad", ((TextView) container.getChildAt(0)).getText().toString());
		assertEquals(80, container.getChildAt(0).getLayoutParams().height);
		// A non-zero rule value means the container is aligned to the bottom of its parent.
		assertNotEquals(0, ((RelativeLayout.LayoutParams) container.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// setAdVisible switches the container between INVISIBLE and VISIBLE, as hideAd and showAd
		// do.
		TapJoyWrapper.setAdVisible(false);
		idle();
		assertEquals(View.INVISIBLE, container.getVisibility());
		TapJoyWrapper.setAdVisible(true);
		idle();
		assertEquals(View.VISIBLE, container.getVisibility());
	}
}
