/*
 * Checks the Chartboost plug-in's answers to the engine, read from the SNB calls recorded in
 * Engine.calls after a fresh host start. Each test calls MACHA's static entry points and compares,
 * in order, the values of one parameter as gathered by sent.
 */
package com.cyrerio.macha.android;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import host.Engine;
import host.Host;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MACHATest {
	@Before
	public void setUp() throws Exception {
		Host.start();
		// Drops the calls made during startup, so each test sees only its own.
		Engine.calls.clear();
	}

	@Test
	public void showsAfterOnInitializeAndCachesAgainWithAutoCache() {
		// Startup alone has already logged Chartboost's start, before onInitialize runs.
		assertTrue(ShadowLog.getLogsForTag("Chartboost").stream().anyMatch(log -> log.msg.equals("Started with app id YOUR_CHARTBOOST_APP_ID")));
		MACHA.onInitialize("id", "signature");
		MACHA.onLoadJustInterstitial();
		MACHA.onLoadRewardedVideo();

		// After onInitialize both ad kinds are cached. Each shown ad ends with a fresh cache, and
		// only the rewarded video sends a completion.
		assertEquals(asList("didCacheInterstitial", "didCacheRewardedVideo",
				"didDisplayInterstitial", "didDismissInterstitial", "didCloseInterstitial", "didCacheInterstitial",
				"didDisplayRewardedVideo", "didCompleteRewardedVideo", "didDismissRewardedVideo", "didCloseRewardedVideo", "didCacheRewardedVideo"),
				sent("sAction"));
		assertEquals(singleton("Default"), new HashSet<>(sent("sLocation")));
		// One reward value, sent once, as a double in text.
		assertEquals(asList("10.0"), sent("nReward"));
	}

	@Test
	public void onLoadInterstitialAlternatesCachedRewardedVideoAndInterstitial() {
		MACHA.onLoadInterstitial();
		MACHA.onInitialize("id", "signature");
		MACHA.onLoadInterstitial();
		MACHA.onLoadInterstitial();
		MACHA.onLoadInterstitial();

		List<String> actions = sent("sAction");
		actions.removeIf(action -> !action.matches("didDisplay.*"));
		// Four load calls give four displays, alternating and starting with an interstitial.
		assertEquals(asList("didDisplayInterstitial", "didDisplayRewardedVideo", "didDisplayInterstitial", "didDisplayRewardedVideo"), actions);
	}

	@Test
	public void onHasRewardedVideoAnswersWhetherOneIsCached() {
		MACHA.onHasRewardedVideo();
		MACHA.onInitialize("id", "signature");
		MACHA.onHasRewardedVideo();

		assertEquals(asList("hasRewardedVideo", "didCacheInterstitial", "didCacheRewardedVideo", "hasRewardedVideo"), sent("sAction"));
		// Before onInitialize nothing is cached, so the answer is "0"; afterwards the cached
		// rewarded video makes it "1".
		assertEquals(asList("0", "1"), sent("bHasRewardedVideo"));
	}

	@Test
	public void moreAppsAndOnInitializeActOnlyAfterInit() throws Exception {
		MACHA.onLoadMoreApps();
		// onLoadMoreApps needs no onInitialize: display, dismiss and close all arrive during the
		// call itself.
		assertEquals(asList("didDisplayMoreApps", "didDismissMoreApps", "didCloseMoreApps"), sent("sAction"));
		assertEquals(asList("Default", "Default", "Default"), sent("sLocation"));

		Field instance = MACHA.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the private static instance field leaves the plug-in without an instance; both
		// calls must then send nothing.
		instance.set(null, null);
		Engine.calls.clear();
		MACHA.onLoadMoreApps();
		MACHA.onInitialize("id", "signature");
		assertEquals(asList(), Engine.calls);
	}

	/**
	 * Collects one parameter's values in call order, and also asserts that every request callback
	 * is under the com.cyrerio.macha namespace. Calls are split at every ", ", so a value ends at
	 * the first one it contains.
	 */
	private static List<String> sent(String name) {
		List<String> values = new ArrayList<>();
		for (String call : Engine.calls) {
			String[] part = call.split(", ");
			if (call.startsWith("SNB.createRequestCallback")) assertEquals("SNB.createRequestCallback(com.cyrerio.macha", part[0]);
			if (call.startsWith("SNB.addParameterCallback") && part[1].equals(name)) values.add(part[3].substring(0, part[3].length() - 1));
		}
		return values;
	}
}
