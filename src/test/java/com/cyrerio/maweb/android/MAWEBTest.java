package com.cyrerio.maweb.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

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
		assertSame(MAWEB.getInstance(), shadowOf(web).getWebViewClient());
		assertEquals(URL, loaded());
		assertEquals(View.GONE, layout().getVisibility());
		answered("msg, started, " + URL + ", ");

		MAWEB.onLoadHtml("<p>Hi</p>");
		assertEquals("<p>Hi</p>", shadowOf(web).getLastLoadData().data);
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
		client.onPageFinished(web, URL);
		assertEquals(View.VISIBLE, layout().getVisibility());
		answered("msg, finished, " + URL + ", ", "msg, success, " + URL + ", ");

		client.onReceivedError(web, -2, "net::ERR_FAILED", URL);
		client.onPageFinished(web, URL);
		assertEquals(View.GONE, layout().getVisibility());
		answered("error, -2, net::ERR_FAILED, " + URL, "msg, finished, " + URL + ", ");

		MAWEB.onLoadUrl(URL);
		client.onPageFinished(web, URL);
		assertEquals(View.VISIBLE, layout().getVisibility());
	}

	@Test
	public void javaScriptReachesEngineAndEngineReachesJavaScript() {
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
		String[] parameters = {"", "", "", "", "", "", ""};
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			parameters[i] = Integer.toString(i + 1);
			expected.add("MAWEB.onReceivedFromJavaScript(" + String.join(", ", parameters) + ")");
		}
		assertEquals(expected, Engine.calls);

		MAWEB.onSendToJavaScript("it's", "a\nb", "c\\d", "", "", "", "7");
		assertEquals("javascript:receivedFromShiva('it\\'s','a\\nb','c\\\\d','','','','7')", loaded());
	}

	@Test
	public void destroyRemovesWebViewAndForgetsContent() {
		MAWEB.onLoadUrl(URL);
		WebView web = webView();
		LinearLayout layout = layout();
		MAWEB.onDestroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(0, layout.getChildCount());
		assertEquals(View.GONE, layout.getVisibility());

		MAWEB.onShow();
		assertNotSame(web, webView());
		assertNull(loaded());
	}
}
