/*
 * Checks what the Flurry wrapper logs under the "Flurry" tag. seen records how many lines existed
 * after host start, so newLines returns only the lines from the test's own calls.
 */
package com.cyrerio.mafl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlurryWrapperTest {
	int seen;

	@Before
	public void start() throws Exception {
		Host.start();
		seen = ShadowLog.getLogsForTag("Flurry").size();
	}

	private List<String> newLines() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Flurry");
		return logs.subList(seen, logs.size()).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void sessionEventsAndTimedEventsReachFlurry() {
		FlurryWrapper.startSession("key");
		FlurryWrapper.logEvent("play", "level|3;mode|hard");
		FlurryWrapper.logTimedEvent("round", "level|3");
		FlurryWrapper.endTimedEvent("round");
		FlurryWrapper.endSession();
		List<String> lines = newLines();
		// Lines come in call order: init with the key, session start, the event, the timed event's
		// start, then the timed end and the session end with their durations.
		assertEquals("init (key key)", lines.get(0));
		assertTrue(lines.get(1).startsWith("session "));
		assertEquals(List.of("event play {level=3, mode=hard}", "timed event round started {level=3}"), lines.subList(2, 4));
		assertTrue(lines.get(4), lines.get(4).startsWith("timed event round ended after "));
		assertTrue(lines.get(5), lines.get(5).startsWith("session ended after "));
	}

	@Test
	public void parametersParsedAndSessionEndsOnce() {
		FlurryWrapper.endSession();
		FlurryWrapper.startSession("key");
		// Parameters are ";"-separated "name|value" pairs. "a|1|x" keeps a=1, "b" without a value
		// and the empty entry are dropped, and "c|2" gives c=2.
		FlurryWrapper.logEvent("e", "a|1|x;b;;c|2");
		FlurryWrapper.logTimedEvent("t", "a|1|x;b;;c|2");
		FlurryWrapper.endSession();
		FlurryWrapper.endSession();
		List<String> lines = newLines();
		assertTrue(lines.containsAll(List.of("event e {a=1, c=2}", "timed event t started {a=1, c=2}")));
		// Of the three endSession calls, only one writes a "session ended" or "no session" line.
		assertEquals(1, lines.stream().filter(line -> line.matches("session ended.*|no session.*")).count());
	}
}
