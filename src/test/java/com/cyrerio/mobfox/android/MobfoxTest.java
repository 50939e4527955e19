/*
 * Checks the Mobfox plug-in's interstitial video flow, which is initialize with a publisher id,
 * load, then show, against the engine callbacks recorded in Engine.calls. setUp and request() idle
 * the main looper, so work the plug-in posts has run before calls are cleared or checked.
 */
package com.cyrerio.mobfox.android;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Engine;
import host.Host;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobfoxTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void requestAndShowAnswerLoadedShownAndClosed() {
		request("pub_1");
		Mobfox.onShowVideoAd();

		// The ad's printed form is cut out of the first call so that the shown and closed calls
		// can be matched against the same ad. It is expected to end with the publisher id.
		String ad = Engine.calls.get(0).replaceAll("Mobfox\\.adLoadSucceeded\\((.*)\\)", "$1");
		assertTrue(ad, ad.endsWith("(publisher pub_1)"));
		assertEquals(asList("Mobfox.adLoadSucceeded(" + ad + ")", "Mobfox.adShown(" + ad + ", true)", "Mobfox.adClosed(" + ad + ", true)"), Engine.calls);
	}

	@Test
	public void emptyPublisherIdAnswersNoAdFound() {
		request("");
		Mobfox.onShowVideoAd();

		assertEquals(asList("Mobfox.noAdFound()"), Engine.calls);
	}

	@Test
	public void callsBeforeOnInitializeAreIgnored() {
		Mobfox.onLoadInterstitialVideo();
		Mobfox.onShowVideoAd();

		assertEquals(asList(), Engine.calls);
	}

	private static void request(String publisherId) {
		Mobfox.onInitialize(publisherId);
		shadowOf(Looper.getMainLooper()).idle();
		Engine.calls.clear();
		Mobfox.onLoadInterstitialVideo();
	}
}
