/*
 * Checks the ad settings parser and the banner view against a local HTTP server on the loopback
 * address. The first test serves a fixed JSON body and checks each parsed field, then asks for a
 * path that has no handler and checks the values AdInfo falls back to. The second serves a small
 * PNG from a handler that holds its answer on a latch until the test has returned from setAd, and
 * then waits for the banner to appear in the view.
 */
package com.valdaza.adhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdParserTest {

	@Test
	public void readsTheRemoteSettingsAndFallsBackToTheDefaults() throws Exception {
		// enable_admob is false and popup_ad is true here, the opposite of the fallbacks checked
		// below, so a parsed value can't pass for a default.
		final byte[] json = ("{\"enable_admob\": false, \"admob_sdk_versions\": [18, 19], \"ad_banner\": \"http://x/b.png\","
				+ " \"popup_ad\": true, \"popup_ad_id\": 7, \"popup_min_uses\": 3}").getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ads.js", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The length argument is the exact body size, so the client gets a fixed-length
				// response rather than a chunked one.
				exchange.sendResponseHeaders(200, json.length);
				OutputStream out = exchange.getResponseBody();
				out.write(json);
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			AdInfo info = new AdParser(base + "/ads.js").parseAdInfo();
			assertFalse(info.isEnableAdMob());
			assertArrayEquals(new int[] { 18, 19 }, info.getAdmobSdkVersions());
			assertEquals("http://x/b.png", info.getInappBannerUrl());
			assertTrue(info.isPopupAd());
			assertEquals(7, info.getPopupAdId());
			assertEquals(3, info.getPopupMinUses());
			// No key in the body sets isEnableAds, so this checks the value it takes when the body
			// leaves it out.
			assertTrue(info.isEnableAds());

			// Only /ads.js has a handler, so this request gets the server's not-found reply and
			// the parser has to use its defaults.
			AdInfo missing = new AdParser(base + "/none.js").parseAdInfo();
			assertTrue(missing.isEnableAdMob());
			assertEquals("", missing.getInappBannerUrl());
			assertFalse(missing.isPopupAd());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRemoteBannerIsFetchedWhileTheScreenGoesOnAndThenShown() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed to PNG gives real image bytes for the banner to decode.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] banner = png.toByteArray();
		final CountDownLatch go = new CountDownLatch(1);
		// A one-element array lets the handler thread report back whether the latch opened before
		// its 5-second timeout.
		final boolean[] answeredInTime = new boolean[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/b.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// await returns false if the 5 seconds pass before countDown.
					answeredInTime[0] = go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				exchange.sendResponseHeaders(200, banner.length);
				exchange.getResponseBody().write(banner);
				exchange.close();
			}
		});
		server.start();
		try {
			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			final LinearLayout view = new LinearLayout(screen);
			AdInfo info = new AdInfo();
			info.setEnableAdMob(false);
			info.setInappBannerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/b.png");
			// The handler can't answer until countDown below, so if setAd fetched the banner on
			// this thread the test would block here and answeredInTime would end up false.
			new Ad(screen, view, -1).setAd(info);
			go.countDown();
			// Polls until the view holds exactly one child, the banner added after the download.
			FileManagerHarness.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return view.getChildCount() == 1;
				}
			});
			assertTrue(answeredInTime[0]);
		} finally {
			server.stop(0);
		}
	}
}
