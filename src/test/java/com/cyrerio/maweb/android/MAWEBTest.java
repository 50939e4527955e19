/*
 * Checks MAWEB under Robolectric. MAWEB puts a LinearLayout as the last child of the content
 * frame, and the layout's padding positions a single WebView child whose size comes from its
 * layout params. The tests cover URL, HTML and local loads, showing, hiding and resizing, page
 * success and failure, destruction, and messages in both directions between page and engine. The
 * engine side is read from Engine.calls through answered(), which expects the calls in order and
 * then clears them. Page events are driven by calling the registered WebViewClient directly, and
 * posts to the main thread are run by hand through the shadow main looper.
 */
package com.cyrerio.maweb.android;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MAWEBTest {
	static final String URL = "http://example.com/";
	Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Host.start().get();
	}

	private LinearLayout layout() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// MAWEB's container is taken as the last child of the content frame, after any views
		// already there.
		return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
	}

	private WebView webView() {
		return (WebView) layout().getChildAt(0);
	}

	private String loaded() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private void answered(String... responses) {
		List<String> expected = new ArrayList<String>();
		for (String response : responses) {
			expected.add("MAWEB.onReceivedResponse(" + response + ")");
		}
		assertEquals(expected, Engine.calls);
		Engine.calls.clear();
	}

	private void assertPlaced(int visibility, int left, int top, int width, int height) {
		assertEquals(visibility, layout().getVisibility());
		assertEquals(left, layout().getPaddingLeft());
		assertEquals(top, layout().getPaddingTop());
		assertEquals(width, webView().getLayoutParams().width);
		assertEquals(height, webView().getLayoutParams().height);
	}

	@Test
	public void loadsUrlHtmlAndLocalAssetIntoJavaScriptWebView() {
		MAWEB.onLoadUrl(URL);
		WebView web = webView();
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertSame(MAWEB.getInstance(), shadowOf(web).getJavascriptInterface("JSInterface"));
		// From target 17 on, pages reach only the annotated methods
		assertTrue(activity.getApplicationInfo().targetSdkVersion >= 17);
		Set<String> exposed = new HashSet<String>();
		for (Method method : MAWEB.class.getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				exposed.add(method.getName() + method.getParameterCount());
			}
		}
		// A name plus its parameter count keeps the overloads apart in the set, so seven entries
		// means one annotated sendToShiva for each arity from 1 to 7 and nothing else.
		assertEquals(7, exposed.size());
		assertTrue(exposed.stream().allMatch(name -> name.startsWith("sendToShiva")));
		// MAWEB acts as its own WebViewClient, so page events go to the same object.
		assertSame(MAWEB.getInstance(), shadowOf(web).getWebViewClient());
		assertEquals(URL, loaded());
		// The view stays hidden while a page loads. It only turns visible when the page finishes
		// without an error.
		assertEquals(View.GONE, layout().getVisibility());
		answered("msg, started, " + URL + ", ");

		MAWEB.onLoadHtml("<p>100% #1</p>");
		// The markup, % and # included, must arrive verbatim through loadDataWithBaseURL. The
		// engine is told the load started, with html given in place of a URL.
		assertEquals("<p>100% #1</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		answered("msg, started, html, ");

		String asset = "file:///android_asset/pages/index.html";
		MAWEB.onLoadLocal("pages/index.html");
		assertEquals(asset, loaded());
		MAWEB.onLoadLocal("file:///sdcard/page.html");
		assertEquals("file:///sdcard/page.html", loaded());
		answered("msg, started, " + asset + ", ", "msg, started, file:///sdcard/page.html, ");
	}

	@Test
	public void showHideAndResize() {
		MAWEB.onSetDimensions(10, 20, 300, 400);
		MAWEB.onShow();
		assertPlaced(View.VISIBLE, 10, 20, 300, 400);
		MAWEB.onHide();
		MAWEB.onSetDimensions(0, 5, 100, 50);
		assertPlaced(View.GONE, 0, 5, 100, 50);
		MAWEB.onShow();
		assertPlaced(View.VISIBLE, 0, 5, 100, 50);
	}

	@Test
	public void finishedPageShowsAndFailedPageHides() {
		MAWEB.onLoadUrl(URL);
		Engine.calls.clear();
		WebView web = webView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A finish with no error shows the view and reports finished, then success.
		client.onPageFinished(web, URL);
		assertEquals(View.VISIBLE, layout().getVisibility());
		answered("msg, finished, " + URL + ", ", "msg, success, " + URL + ", ");

		// An error before the finish hides the view and reports the code, description and URL. The
		// finish that follows reports finished but no success.
		client.onReceivedError(web, -2, "net::ERR_FAILED", URL);
		client.onPageFinished(web, URL);
		assertEquals(View.GONE, layout().getVisibility());
		answered("error, -2, net::ERR_FAILED, " + URL, "msg, finished, " + URL + ", ");

		// A new load clears the error state, so the next finish shows the view again.
		MAWEB.onLoadUrl(URL);
		client.onPageFinished(web, URL);
		assertEquals(View.VISIBLE, layout().getVisibility());
	}

	@Test
	public void javaScriptReachesEngineAndEngineReachesJavaScript() throws Exception {
		MAWEB.onLoadUrl(URL);
		Engine.calls.clear();
		MAWEB js = (MAWEB) shadowOf(webView()).getJavascriptInterface("JSInterface");
		js.sendToShiva("1");
		js.sendToShiva("1", "2");
		js.sendToShiva("1", "2", "3");
		js.sendToShiva("1", "2", "3", "4");
		js.sendToShiva("1", "2", "3", "4", "5");
		js.sendToShiva("1", "2", "3", "4", "5", "6");
		js.sendToShiva("1", "2", "3", "4", "5", "6", "7");
		// Each expected call fills one more parameter and leaves the rest empty. For example, the
		// third call expects 1, 2, 3 and four empty strings.
		String[] parameters = {"", "", "", "", "", "", ""};
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			parameters[i] = Integer.toString(i + 1);
			expected.add("MAWEB.onReceivedFromJavaScript(" + String.join(", ", parameters) + ")");
		}
		assertEquals(expected, Engine.calls);

		MAWEB.onSendToJavaScript("it's", "a\nb", "c\\d", "", "", "", "7");
		// Arguments go into single quotes and are escaped for JavaScript: it's becomes it\'s, the
		// newline becomes \n and the backslash is doubled.
		assertEquals("javascript:receivedFromShiva('it\\'s','a\\nb','c\\\\d','','','','7')", loaded());

		// Called off the main thread, each onSendToJavaScript is expected to post its load to the
		// main looper. Idling first and then running one task at a time shows the loads run in
		// call order.
		Thread engine = new Thread(() -> {
			MAWEB.onSendToJavaScript("first", "", "", "", "", "", "");
			MAWEB.onSendToJavaScript("second", "", "", "", "", "", "");
		});
		shadowOf(Looper.getMainLooper()).idle();
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:receivedFromShiva('first','','','','','','')", loaded());
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:receivedFromShiva('second','','','','','','')", loaded());
	}

	@Test
	public void destroyRemovesWebViewAndForgetsContent() {
		MAWEB.onLoadUrl(URL);
		WebView web = webView();
		LinearLayout layout = layout();
		// Destroy must free the WebView and leave the container empty and hidden. A later onShow
		// then builds a fresh WebView that has loaded nothing.
		MAWEB.onDestroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(0, layout.getChildCount());
		assertEquals(View.GONE, layout.getVisibility());

		MAWEB.onShow();
		assertNotSame(web, webView());
		assertNull(loaded());
	}
}
