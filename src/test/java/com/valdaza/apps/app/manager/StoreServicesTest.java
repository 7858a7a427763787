/*
 * Checks the app manager's jobs that fetch from a store: sharing a shortened store link, showing
 * store details and screenshots, and saving the store icon. A local server process is started once
 * for the class and destroyed after the last test. It serves one folder per package, holding
 * details.json, icon.png and screenshot1.png. Each test gets a fresh harness with
 * com.example.sample installed. Results that arrive in the background are polled with waitFor
 * until a screen, dialog or toast shows them.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerHarness.tap;
import static com.valdaza.file.manager.FileManagerHarness.latestDialog;
import static com.valdaza.file.manager.FileManagerHarness.chooseItem;
import static com.valdaza.file.manager.FileManagerHarness.text;
import static com.valdaza.file.manager.FileManagerHarness.texts;
import static com.valdaza.file.manager.FileManagerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.activities.MarketDetailsActivity;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.screenshots.ScreenshotViewer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The jobs that reach the store page, the app-details API and the URL shortener (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class StoreServicesTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * Kept in a static temporary directory rather than the TemporaryFolder rule, because the
	 * rule's folder lasts one test while the server serves this folder for the whole class.
	 */
	private static File sData;
	private static Process sServer;
	/**
	 * One-element array handed to serve; BASE[0] is then read as the server's base URL when
	 * matching the shortened link.
	 */
	private static final String[] BASE = new String[1];
	private AppManagerHarness mHarness;

	@BeforeClass
	public static void serve() throws Exception {
		sData = Files.createTempDirectory("store").toFile();
		File sample = new File(sData, "com.example.sample");
		sample.mkdirs();
		// The description and developer written here are what the details screen is checked
		// against. A package with no folder, such as com.example.unlisted, has nothing to serve.
		Files.write(new File(sample, "details.json").toPath(), ("{\"package_name\": \"com.example.sample\", \"name\": \"Sample App\","
				+ " \"category\": \"Tools\","
				+ " \"developer\": \"Example Devs\", \"description\": \"Does sample things.\", \"version\": \"1.0\","
				+ " \"version_code\": 1, \"rating\": 4.5, \"number_ratings\": 12}").getBytes());
		for (String name : new String[] { "icon.png", "screenshot1.png" }) {
			// Any valid 8 by 8 PNG will do. The icon test compares the saved icon with this file's
			// bytes, and the single screenshot makes the details screen show exactly one.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(sample, name));
		}
		sServer = AppManagerHarness.serve(sData, BASE);
	}

	@AfterClass
	public static void stop() {
		sServer.destroy();
	}

	@Before
	public void setUp() throws Exception {
		mHarness = new AppManagerHarness(mTemp.getRoot());
		mHarness.install("com.example.sample");
	}

	@Test
	public void sharesTheStoreLinkShortenedByTheShortener() throws Exception {
		Activity screen = mHarness.open("com.example.sample");
		tap(screen, R.string.btn_share);
		chooseItem(text(R.string.db_copy_to_clipboard));
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		String shared = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The shortened link must be the server's base URL, quoted so its dots and colon match
		// literally, followed by /s/ and digits, for example BASE[0] + "/s/1".
		Matcher link = Pattern.compile(Pattern.quote(BASE[0]) + "/s/\\d+").matcher(shared);
		assertTrue(shared, link.find());
		HttpURLConnection shortLink = (HttpURLConnection) new URL(link.group()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be checked directly.
		shortLink.setInstanceFollowRedirects(false);
		assertEquals(302, shortLink.getResponseCode());
		assertTrue(shortLink.getHeaderField("Location").endsWith("id=com.example.sample"));
	}

	@Test
	public void showsTheStoreDetailsAndScreenshotsOrSaysThereAreNone() throws Exception {
		Intent intent = new Intent(mHarness.mApp, MarketDetailsActivity.class).putExtra("package_name",
				"com.example.sample");
		// Started directly with a package_name extra rather than from the app's screen.
		final Activity details = Robolectric.buildActivity(MarketDetailsActivity.class, intent).setup().get();
		// The details load in the background, so this polls until both the description and the one
		// screenshot view have appeared.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Does sample things.".equals(
						((TextView) details.findViewById(R.id.description_text)).getText().toString())
						&& ((ViewGroup) details.findViewById(R.id.screenshots)).getChildCount() == 1;
			}
		});
		assertEquals("Example Devs", ((TextView) details.findViewById(R.id.developer_name)).getText().toString());

		// a screenshot opens the viewer, which loads it from the store
		((ViewGroup) details.findViewById(R.id.screenshots)).getChildAt(0).performClick();
		// The click starts the viewer; the harness hands back the started intent so Robolectric
		// can build the viewer from it.
		final Activity viewer = Robolectric.buildActivity(ScreenshotViewer.class, mHarness.nextStarted()).setup().get();
		// One page, matching the one screenshot served.
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView shot = (ImageView) viewer.findViewById(R.id.screenshot);
				return shot != null && shot.getDrawable() != null;
			}
		});

		mHarness.install("com.example.unlisted");
		// Reuses the same intent with another package, one the server has no folder for.
		intent.putExtra("package_name", "com.example.unlisted");
		Robolectric.buildActivity(MarketDetailsActivity.class, intent).setup();
		// The expected dialog text formats dm_no_market_info with the label "Sample unlisted".
		final String none = mHarness.mApp.getString(R.string.dm_no_market_info, "Sample unlisted");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(latestDialog().getWindow().getDecorView()).contains(none);
			}
		});
	}

	@Test
	public void savesTheStoreIconOfTheApp() throws Exception {
		Activity screen = mHarness.open("com.example.sample");
		tap(screen, R.string.btn_download_banner_icon);
		latestDialog().getPositiveButton().performClick();
		// Expected save path: the app-icons folder under RootUtils.EXTERNAL_STORAGE_DIRECTORY, in
		// a file named "Sample sample.png".
		File saved = new File(RootUtils.EXTERNAL_STORAGE_DIRECTORY, "app-icons/Sample sample.png");
		// the download has ended when the app says where it put the icon
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String said = ShadowToast.getTextOfLatestToast();
				return said != null && said.startsWith("Exported icon to");
			}
		});
		// The saved icon must equal the served icon.png byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(sData, "com.example.sample/icon.png").toPath()),
				Files.readAllBytes(saved.toPath()));
	}
}
