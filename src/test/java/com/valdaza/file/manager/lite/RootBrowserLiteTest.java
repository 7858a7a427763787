/*
 * Checks the lite root browser when no network is active. The app's own banner image fills the ad
 * slot and is laid out alongside the file list and toolbar. Then both choices under the unlock
 * menu item are tried: one reports that in-app billing is unsupported and leaves ads on, the other
 * opens a market details page.
 */
package com.valdaza.file.manager.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdaza.apps.R;
import com.valdaza.apps.root.StandIns;
import com.valdaza.file.manager.FileManagerHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RootBrowserLiteTest {

	@Test
	public void showsItsBannerAndItsUnlockChoicesAnswerAsWithoutBilling() {
		StandIns.require();
		Context app = RuntimeEnvironment.getApplication();
		// Every network is cleared before the activity is built, so it starts with no active
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		RootBrowserLite lite = Robolectric.buildActivity(RootBrowserLite.class).setup().get();

		// no ad network fills the AdMob stand-in, so the app's own banner shows
		LinearLayout ad = (LinearLayout) lite.findViewById(R.id.default_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		ImageView banner = FileManagerHarness.find(ad, ImageView.class);
		// This compares the resource the drawable was created from, not just that some image is
		// present.
		assertEquals(R.drawable.ad, shadowOf(banner.getDrawable()).getCreatedFromResId());
		// the empty AdMob view takes no room: the banner, the file list and the toolbar are laid out
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(banner.getHeight() > 0);
		assertTrue(FileManagerHarness.find(lite.findViewById(R.id.pager), android.widget.ListView.class).getHeight() > 0);
		assertTrue(lite.findViewById(R.id.toolbar).getHeight() > 0);

		// the options menu (no action bar here) holds the unlock item
		lite.openOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Item 153 opens a list of choices, and position 1 takes the billing path. The toast
		// prefix, the remove-ads preference still reading false and the banner still visible
		// together show that nothing was unlocked.
		shadowOf(lite).clickMenuItem(153);
		FileManagerHarness.chooseItemAt(1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-App Billing is not supported."));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ic_remove_ads_in_root_browser", false));
		assertEquals(View.VISIBLE, ad.getVisibility());

		// The item is clicked again because the first choice closed its list. Position 0 must
		// start a VIEW intent whose data is a market details URI.
		shadowOf(lite).clickMenuItem(153);
		FileManagerHarness.chooseItemAt(0);
		Intent store = shadowOf(lite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id="));
	}
}
