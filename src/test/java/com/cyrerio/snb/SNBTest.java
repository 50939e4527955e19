/*
 * Checks SNB requests in both directions. In one, Engine.request builds a request through create,
 * add-parameter and send calls, and SNB hands it to the listener for its namespace. In the other,
 * a request made in Java goes out to the engine as create, parameter and send callbacks, recorded
 * in Engine.calls.
 */
package com.cyrerio.snb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SNBTest {
	@Before
	public void start() throws Exception {
		Host.start();
	}

	@Test
	public void engineRequestReachesItsNamespaceListenerOnceThenIsDropped() throws Exception {
		List<SNBRequest> received = new ArrayList<SNBRequest>();
		SNB.getInstance().addListener("game", received::add);
		// Parameters follow the request's namespace as name, type, value triples. The types s, n
		// and b give string, number and boolean, and the boolean is given as 1.
		Engine.request("game", "sText", "s", "hello", "nCount", "n", "2.5", "bOn", "b", "1");
		// No listener is registered for the namespace nobody, so this request reaches no one, yet
		// it must still be removed from receivedRequests.
		Engine.request("nobody", "sText", "s", "lost");

		assertEquals(1, received.size());
		SNBRequest request = received.get(0);
		assertEquals("hello", request.getStringParameter("sText"));
		assertEquals(2.5, request.getNumberParameter("nCount"), 0);
		assertTrue(request.getBooleanParameter("bOn"));
		assertTrue("both dropped", SNB.getInstance().receivedRequests.isEmpty());
	}

	@Test
	public void javaRequestGoesOutAsCreateTypedParametersAndSend() throws Exception {
		// Ids are expected as snb_request_java_ followed by the counter after it is incremented,
		// so the first send here gets counter + 1 and the second gets counter + 2.
		int counter = SNB.getInstance().nRequestCounter;
		SNBRequest request = new SNBRequest("game");
		request.addParameter("sText", "hello");
		request.addParameter("nCount", 3);
		request.addParameter("bOn", true);
		Engine.calls.clear();
		SNB.getInstance().sendRequest(request);
		// A request with a null namespace is expected to go out under the namespace default.
		SNB.getInstance().sendRequest(new SNBRequest(null));

		String id = "snb_request_java_" + (counter + 1), next = "snb_request_java_" + (counter + 2);
		assertEquals(id, request.getRequestId());
		assertEquals("SNB.createRequestCallback(game, " + id + ")", Engine.calls.get(0));
		String parameter = "SNB.addParameterCallback(" + id + ", ";
		// Parameters are compared as a set, so their order is not fixed. The number 3 goes out as
		// 3.0 and true goes out as 1.
		assertEquals(new HashSet<String>(Arrays.asList(parameter + "sText, s, hello)", parameter + "nCount, n, 3.0)", parameter + "bOn, b, 1)")),
				new HashSet<String>(Engine.calls.subList(1, 4)));
		assertEquals(Arrays.asList("SNB.sendRequestCallback(" + id + ")", "SNB.createRequestCallback(default, " + next + ")", "SNB.sendRequestCallback(" + next + ")"),
				Engine.calls.subList(4, Engine.calls.size()));
	}
}
