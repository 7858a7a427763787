/*
 * Activity that pages through screenshots given as a URL array in the intent extras. Each URL's
 * optional image bytes are read from an extra keyed by that URL string. It builds a pager adapter
 * with one fragment per URL, ties a circle indicator to the pager and opens the page at the given
 * position. Any failure while reading or wiring these closes the activity.
 */
package com.valdaza.apps.screenshots;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valdaza.apps.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class ScreenshotViewer extends SherlockFragmentActivity {

    public static final String EXTRA_SHOW_AS_DIALOG_ACTIVITY = "show_as_dialog_activity";
    public static final String EXTRA_SCREENSHOT_URLS = "screenshot_urls";
    public static final String EXTRA_SCREENSHOT_POSITION = "screenshot_position";

    private ViewPager mPager;
    private PageIndicator mIndicator;
    private FragmentAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	final Bundle extras = getIntent().getExtras();

	// Window features must be requested before setContentView, so this check runs before
	// super.onCreate and the layout.
	if (extras != null
		&& extras.getBoolean(EXTRA_SHOW_AS_DIALOG_ACTIVITY, false)) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	super.onCreate(savedInstanceState);

	setContentView(R.layout.sv_screenshot_viewer);

	try {
	    // Null extras or a missing URL array throw NullPointerException here, which finishes the
	    // activity.
	    final String urls[] = extras.getStringArray(EXTRA_SCREENSHOT_URLS);
	    final byte iconBytes[][] = new byte[urls.length][];
	    for (int i = 0; i < urls.length; i++) {
		// A URL with no matching extra gives null, and that page loads from the URL.
		iconBytes[i] = extras.getByteArray(urls[i]);
	    }
	    // Defaults to 0 when absent.
	    final int position = extras.getInt(EXTRA_SCREENSHOT_POSITION);
	    mAdapter = new FragmentAdapter(getSupportFragmentManager(), urls,
		    iconBytes);

	    mPager = (ViewPager) findViewById(R.id.pager);
	    mPager.setAdapter(mAdapter);

	    mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
	    mIndicator.setViewPager(mPager);

	    mPager.setCurrentItem(position);
	    // Keeps up to two pages on each side of the current one alive.
	    mPager.setOffscreenPageLimit(2);
	} catch (NullPointerException npe) {
	    // Null, close the activity
	    finish();
	} catch (Exception e) {
	    // Something went wrong
	    finish();
	}
    }

    /**
     * Holds two parallel arrays indexed by page position, with one page per URL.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {

	private String[] mScreenshotUrls;
	private byte[][] mIconBytes;

	public FragmentAdapter(FragmentManager fm, String[] screenshotUrls,
		byte[][] iconBytes) {
	    super(fm);
	    this.mScreenshotUrls = screenshotUrls;
	    this.mIconBytes = iconBytes;
	}

	@Override
	public int getCount() {
	    return mScreenshotUrls.length;
	}

	@Override
	public Fragment getItem(int position) {
	    return ScreenshotFragment.newInstance(mScreenshotUrls[position],
		    mIconBytes[position]);
	}
    }
}
