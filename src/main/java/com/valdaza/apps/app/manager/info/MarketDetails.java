/*
 * Builds a store-style details screen for one package inside an existing view tree, filling the
 * header, screenshots, rating, description, recent changes, developer links, permissions, comments
 * and similar apps. Data comes from one of two sources. When the package named by MARKET_API_PNAME
 * is installed and authenticated, requests go out as broadcasts and answers come back through
 * mMarketInfoReceiver, told apart by request_code and sender_id. Otherwise AppAwareApi is queried
 * on background threads and the results are posted back through mHandler. The host is expected to
 * forward onActivityResult, onResume, onPause and the options-menu calls, and to call a load
 * method after construction.
 */
package com.valdaza.apps.app.manager.info;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.activities.MarketDetailsActivity;
import com.valdaza.apps.app.manager.types.MarketInfo;
import com.valdaza.apps.app.manager.util.AppPermissions;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.AppAwareApi;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.apps.theme.BaseData;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds all view references and loading state for a single details screen, so one instance should
 * be used per displayed package; mPackageName, mPackageInfo and mMarketInfo are overwritten by
 * every load call and read by every listener.
 */
public class MarketDetails extends BaseData {

	/**
	 * Preference flag set after the first-run dialog about the Play API has been shown, so that
	 * dialog appears at most once per install.
	 */
	public static final String PREF_SHOWED_API_INFO_DIALOG = "showed_api_info_dialog";
	/**
	 * When true, tapping a similar app opens it in Google Play; otherwise it opens another
	 * MarketDetailsActivity for that package.
	 */
	public static final String PREF_OPEN_SIMILAR_APPS_IN_MARKET = "open_similar_apps_in_market";
	/**
	 * Stored result of the last authentication check, written in onActivityResult and read back in
	 * initializeGooglePlayApi.
	 */
	public static final String KEY_MARKET_API_AUTHENTICATED = "is_market_api_authenticated";
	/**
	 * Set once any authentication result has arrived; load waits while the API is present and this
	 * is still false.
	 */
	public static final String KEY_CHECKED_FOR_AUTHENTICATION = "checked_for_authentication";
	/**
	 * Forces the AppAwareApi path even when the Play API is installed and authenticated.
	 */
	public static final String PREF_USE_APPAWARE_API = "use_appaware_api";
	/**
	 * Package of the companion API; used as the broadcast target of every request, for the install
	 * check and for the store link in the dialogs.
	 */
	public static final String MARKET_API_PNAME = "com.valdaza.apps.google.play.api";

	private static final String TAG = MarketDetails.class.getSimpleName();
	/**
	 * Prefixes for the sender_id extras, so replies can be matched to a request; for example, the
	 * app-info request for package p carries "get_appinfo:" followed by p.
	 */
	private static final String ID_GET_SCREENSHOT = "get_screenshot:";
	private static final String ID_GET_COMMENTS = "get_comments:";
	private static final String ID_GET_APP_INFO = "get_appinfo:";

	/**
	 * Item ids for the options menu built in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected; they must stay distinct.
	 */
	private static final int MENU_OPEN_MARKET = 1;
	private static final int MENU_OPEN_APP = 2;
	private static final int MENU_UNINSTALL_APP = 3;
	private static final int MENU_APP_INFO = 4;

	/**
	 * Shared by all instances; background threads post their UI updates through it.
	 */
	private static final Handler mHandler = new Handler();

	private MarketInfo mMarketInfo;
	private PackageInfo mPackageInfo;

	/**
	 * Similar apps found through the Play API, keyed by appId; case 7 of the receiver fills it and
	 * case 6 looks up entries by the icon reply's sender_id.
	 */
	private HashMap<String, MarketInfo> mSimilarApps;

	private String mPackageName;

	/**
	 * Whether the Play API reported successful authentication; together with mHasGooglePlayApi and
	 * PREF_USE_APPAWARE_API it selects the data source.
	 */
	private boolean mMarketApiIsAuthenticated;
	/**
	 * True only after the receiver was registered in initializeGooglePlayApi; it gates
	 * unregistering in onPause and registering again in onResume.
	 */
	private boolean mInitializedGooglePlayApi;
	private boolean mHasGooglePlayApi;

	/**
	 * Toggle state of the two expandable text sections, flipped by their click listeners.
	 */
	private boolean mExpandedWhatsNew;
	private boolean mExpandedDescription;

	/**
	 * Created fresh by requestScreenshots and given each decoded screenshot's bytes as an extra
	 * under its sender id, so loadScreenshot must not run before requestScreenshots.
	 */
	private Intent mScreenshotViewerIntent;

	private SharedPreferences mSharedPrefs;

	/**
	 * Filled on a background thread by loadPermissions and drawn by loadPermissionsLayout; starts
	 * empty so the isEmpty checks work before any load.
	 */
	private List<AppPermissions.PermInfo> mKnownPermissions;
	/**
	 * Sender ids of screenshots in arrival order; the position of an id here is the index handed
	 * to the viewer.
	 */
	private List<String> mScreenshotIds;

	private Animation fade_in;
	private Animation fade_out;

	private Typeface mRobotoRegular;
	private Typeface mRobotoLight;
	private Typeface mRobotoThin;
	private LayoutInflater mInflater;

	private ImageButton mOverflowMenu;

	private Button mInstallButton;

	private LinearLayout mScreenshotsLayout;
	private LinearLayout mCommentsContainer;
	private LinearLayout mPermissionsLayout;
	private LinearLayout mSimilarAppsLayout;
	private LinearLayout mAppsLayout;

	private ProgressBar mScreenshotsProgress;

	private RelativeLayout mVisitWebpage;
	private RelativeLayout mEmailDeveloper;
	private RelativeLayout mPromotionalVideo;
	private RelativeLayout mWhatsNewLayout;
	private RelativeLayout mDescriptionLayout;

	private TextView mAppName;
	private TextView mDeveloperName;
	private TextView mVersionText;
	private TextView mAppSizeText;
	private TextView mWhatsNewText;
	private TextView mDescriptionText;
	private TextView mRatingCountText;
	private TextView mDownloadCountText;

	private ImageView mAppIcon;
	private ImageView mIconExpandDescription;
	private ImageView mIconExpandWhatsNew;

	private RatingBar mRatingBar;

	private DisplayImageOptions options;
	/**
	 * Shared loader instance; it is initialized in the constructor before any displayImage call.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private OnClickListener mOnInstallListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// An installed package is launched; otherwise the button shows the price and opens the
			// store page instead.
			if (mPackageInfo != null)
				AppUtils.launchApp(mContext, mPackageName);
			else
				AppUtils.openAppDetailsInGooglePlay(mContext, mPackageName);
		}
	};

	private OnClickListener mOnOverflowMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Builds the overflow popup each time it is tapped; the three items are added in a
			// fixed order that the position switch below relies on.
			QuickAction3D quickAction = new QuickAction3D(mContext);
			ActionItem gPlay = new ActionItem();
			gPlay.setIcon(getDrawable(R.drawable.ic_action_android));
			gPlay.setTitle(getString(R.string.google_play));
			quickAction.addActionItem(gPlay);
			ActionItem uninstall = new ActionItem();
			uninstall.setIcon(getDrawable(R.drawable.ic_action_delete));
			uninstall.setTitle(getString(R.string.btn_uninstall));
			quickAction.addActionItem(uninstall);
			ActionItem details = new ActionItem();
			details.setIcon(getDrawable(R.drawable.ic_action_settings));
			details.setTitle(getString(R.string.app_details));
			quickAction.addActionItem(details);
			quickAction.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction3D source, int pos,
						int actionId) {
					// Dispatches on position, not actionId, so the case numbers must follow the
					// addActionItem order above: 0 is Google Play, 1 is uninstall and 2 is app
					// details.
					switch (pos) {
					case 0:
						AppUtils.openAppDetailsInGooglePlay(mContext,
								mPackageName);
						break;
					case 1:
						AppUtils.uninstallAppByIntent(mContext, mPackageName);
						break;
					case 2:
						Intent intent = new Intent(mContext,
								AppInfoActivity.class);
						intent.putExtra("package_name", mPackageName);
						mContext.startActivity(intent);
						break;
					}
				}
			});
			// Anchors the popup to the overflow button so it opens beside it.
			quickAction.show(mOverflowMenu);
		}
	};

	/**
	 * Uses the root of the activity's content view as the tree in which every findViewById call in
	 * this class searches.
	 */
	public MarketDetails(Activity context) {
		this(context, (ViewGroup) context.findViewById(android.R.id.content)
				.getRootView());
	}

	public MarketDetails(Context context, ViewGroup root) {
		// The base class supplies mContext, mRootView, findViewById and the resource helpers used
		// from here on.
		super(context, root);
		
		// Default preferences hold the first-run, authentication and data-source flags read across
		// loads.
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		mKnownPermissions = new ArrayList<AppPermissions.PermInfo>();
		mScreenshotIds = new ArrayList<String>();

		mSimilarApps = new HashMap<String, MarketInfo>();

		// Three font weights are loaded once here and reused for every row inflated later.
		AssetManager assets = context.getAssets();
		mRobotoRegular = ThemeUtil.getRobotoRegular(assets);
		mRobotoLight = ThemeUtil.getRobotoLight(assets);
		mRobotoThin = ThemeUtil.getRobotoThin(assets);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Single shared animation objects; fade_out's listener is replaced whenever a screenshot
		// path hides the progress bar.
		fade_in = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out);

		// All view lookups happen here, so the inflated layout must contain every id named below
		// before construction.
		mAppIcon = (ImageView) findViewById(R.id.market_icon);

		mAppName = (TextView) findViewById(R.id.app_title);
		mDeveloperName = (TextView) findViewById(R.id.developer_name);
		mInstallButton = (Button) findViewById(R.id.btn_install);
		mOverflowMenu = (ImageButton) findViewById(R.id.overflow_menu);

		mScreenshotsProgress = (ProgressBar) findViewById(R.id.pbar_screenshots);
		mScreenshotsLayout = (LinearLayout) findViewById(R.id.screenshots);

		mRatingBar = (RatingBar) findViewById(R.id.rating);
		mRatingCountText = (TextView) findViewById(R.id.num_ratings);
		mDownloadCountText = (TextView) findViewById(R.id.num_downloads);
		mVersionText = (TextView) findViewById(R.id.last_updated);
		mAppSizeText = (TextView) findViewById(R.id.app_size);

		mWhatsNewText = (TextView) findViewById(R.id.whats_new_text);
		mWhatsNewLayout = (RelativeLayout) findViewById(R.id.layout_whats_new);
		mIconExpandWhatsNew = (ImageView) findViewById(R.id.expand_whats_new);

		mDescriptionText = (TextView) findViewById(R.id.description_text);
		mDescriptionLayout = (RelativeLayout) findViewById(R.id.layout_description);
		mIconExpandDescription = (ImageView) findViewById(R.id.expand_description);

		mCommentsContainer = (LinearLayout) findViewById(R.id.comments_container);

		mVisitWebpage = (RelativeLayout) findViewById(R.id.developer_website);
		mEmailDeveloper = (RelativeLayout) findViewById(R.id.developer_email);
		mPromotionalVideo = (RelativeLayout) findViewById(R.id.layout_promo_video);
		mPermissionsLayout = (LinearLayout) findViewById(R.id.permission_list_layout);
		mSimilarAppsLayout = (LinearLayout) findViewById(R.id.layout_similar_apps);
		mAppsLayout = (LinearLayout) findViewById(R.id.similar_apps);

		// Typefaces are set on views found directly and on views found by id under mRootView.
		ThemeUtil.setTypeface(mRobotoRegular, mAppName, mDeveloperName,
				mInstallButton, mRatingCountText, mDownloadCountText,
				mAppSizeText);
		ThemeUtil.setTypeface(mRootView, mRobotoRegular, R.id.title_whats_new,
				R.id.title_description, R.id.title_comments, R.id.title_developer,
				R.id.visit_webpage, R.id.email_dev, R.id.promo_video_title);
		ThemeUtil.setTypeface(mRootView, mRobotoThin, R.id.email_name,
				R.id.site_url, R.id.video_url);
		ThemeUtil.setTypeface(mRobotoLight, mWhatsNewText, mDescriptionText);

		// Initializes the image loader with default settings; the options cache images in memory
		// and on disc for the banner, screenshots and similar-app icons.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
		
		// Listeners are attached before the API check, so the buttons work whichever data source
		// is chosen later.
		mInstallButton.setOnClickListener(mOnInstallListener);
		mOverflowMenu.setOnClickListener(mOnOverflowMenuClickListener);
		
		// Runs last so the preferences and views it may use, for example through a dialog, already
		// exist.
		initializeGooglePlayApi();
	}

	/**
	 * Returns true when the package manager knows the companion package; a NameNotFoundException
	 * leaves the result false.
	 */
	public static final boolean hasGooglePlayApi(PackageManager packageManager) {
		boolean has = false;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					MARKET_API_PNAME, 0);
			has = packageInfo != null;
		} catch (NameNotFoundException e) {
		}
		return has;
	}

	/**
	 * Prepares the broadcast receivers if the Google Play API is installed. If
	 * not, it shows a one-time message about the Google Play API.
	 */
	private void initializeGooglePlayApi() {

		// Cached once per instance; load and onActivityResult read this field instead of asking
		// the package manager again.
		mHasGooglePlayApi = hasGooglePlayApi(getPackageManager());

		if (!mHasGooglePlayApi) {
			// Shows the first-run dialog only when the flag is unset, then stores the flag at once
			// so the dialog does not return.
			if (!mSharedPrefs.getBoolean(PREF_SHOWED_API_INFO_DIALOG, false)) {
				showFirstDialogMessage();
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putBoolean(PREF_SHOWED_API_INFO_DIALOG, true);
				editor.commit();
			}
		} else {
			// The receiver is registered before the authentication activity is started so no API
			// reply can arrive unheard.
			registerMarketApiReceiver();
			mInitializedGooglePlayApi = true;

			// getActivity may give null when the context is not an Activity;
			// checkForAuthentication then returns without starting anything.
			Activity context = getActivity();
			mMarketApiIsAuthenticated = mSharedPrefs.getBoolean(
					KEY_MARKET_API_AUTHENTICATED, false);

			/*
			 * If we haven't checked for authentication before, or if the user
			 * is not authenticated, we need to recheck for authentication.
			 */
			if (!mSharedPrefs.getBoolean(KEY_CHECKED_FOR_AUTHENTICATION, false)
					|| !mMarketApiIsAuthenticated) {
				checkForAuthentication(context);
			}
		}
	}

	/**
	 * Adds a fixed 360 by 48 dp banner view to extra_layout and starts loading its image; the
	 * banner hides itself if the load fails or is cancelled.
	 */
	private void loadAppAwareBanner() {
		int h = (int) ThemeUtil.convertDpToPixel(48, mContext);
		int w = (int) ThemeUtil.convertDpToPixel(360, mContext);
		final ImageView banner = new ImageView(mContext);
		banner.setLayoutParams(new LinearLayout.LayoutParams(w, h));
		LinearLayout mExtra = (LinearLayout) findViewById(R.id.extra_layout);
		mExtra.addView(banner);
		banner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the banner opens the store page for the package com.appaware.
				AppUtils.openAppDetailsInGooglePlay(mContext, "com.appaware");
			}
		});
		imageLoader.displayImage("http://dev.appaware.com/img/appaware_banner_blue_720.png", banner, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason arg1) {
				banner.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap arg0) {
				banner.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				banner.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Iterates through the {@link MarketInfo} object and organizes the
	 * information into its corresponding views.
	 */
	private void loadAppDetails() {

		// Fills every section from mMarketInfo; setAppInfo, setInstallSize, setRating and the text
		// sections read it without a null check, so mMarketInfo must be set first.
		setAppInfo();
		setHeaderButtons();
		setInstallSize();
		setRating();
		setRecentChanges();
		setDescription();
		setDeveloperLayout();
		loadPermissions();

		// Rebuilds the options menu so the market item, which depends on mMarketInfo, can appear.
		invalidateOptionsMenu();
	}

	/**
	 * Decodes the icon bytes sent by the Play API at full size and replaces the header icon; null
	 * bytes leave the current icon, and decode errors, including running out of memory, are only
	 * logged.
	 */
	private void loadAppIcon(byte[] imageByteArray) {
		if (imageByteArray != null) {
			try {
				// Convert bytes to image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				options.inTempStorage = new byte[12 * 1024];
				Bitmap image = BitmapFactory.decodeByteArray(imageByteArray, 0,
						imageByteArray.length, options);
				mAppIcon.setImageBitmap(image);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Failed loading app icon", e);
			} catch (Exception e) {
				Log.e(TAG, "Failed loading app icon", e);
			}
		}
	}

	/**
	 * Sets the layout containing the first three user comments. If there are
	 * at least three comments, a "Show More" view is displayed that the user
	 * can click to show all loaded comments.
	 * 
	 * @param showMore
	 *            true if the user chooses to show more comments
	 */
	private void loadComments(boolean showMore) {
		// Each call rebuilds the whole comment list from mMarketInfo.marketComments, so repeated
		// replies that append comments redraw everything.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		RelativeLayout mCommentsLayout = (RelativeLayout) findViewById(R.id.layout_comments);
		if (mMarketInfo.marketComments != null) {
			if (mCommentsLayout.getVisibility() != View.VISIBLE) {
				mCommentsLayout.setVisibility(View.VISIBLE);
				mCommentsLayout.startAnimation(fade_in);
			}
			// Clears old rows and any earlier "show more" row before adding again.
			mCommentsContainer.removeAllViews();
			for (int i = 0; i < mMarketInfo.marketComments.comments.size(); i++) {
				View commentLayout = mInflater.inflate(R.layout.app_comment,
						mCommentsContainer, false);
				TextView mUsername = (TextView) commentLayout
						.findViewById(R.id.username);
				RatingBar mRating = (RatingBar) commentLayout
						.findViewById(R.id.rating);
				TextView mDate = (TextView) commentLayout.findViewById(R.id.date);
				TextView mComment = (TextView) commentLayout
						.findViewById(R.id.comment);
				mComment.setText(mMarketInfo.marketComments.comments.get(i));
				// The four lists are read at the same index, so they must have equal lengths; each
				// rating is cut to a whole number before display.
				mRating.setRating(mMarketInfo.marketComments.ratings.get(i).intValue());
				mUsername.setText(mMarketInfo.marketComments.authors.get(i));
				mDate.setText(sdf.format(mMarketInfo.marketComments.times.get(i)));
				
				ThemeUtil.setTypeface(mRobotoRegular, mUsername, mDate);
				ThemeUtil.setTypeface(mRobotoLight, mComment);
				
				mCommentsContainer.addView(commentLayout);
				// When collapsed the loop stops after index 2; with 10 comments, indices 0, 1 and
				// 2 are added and the loop ends.
				if (!showMore && i >= 2)
					break;
			}
			// The "show more" row and its 1-pixel divider appear whenever there are three or more
			// comments in collapsed mode; tapping it calls this method again with showMore true,
			// which adds every comment and no such row.
			if (!showMore
					&& mMarketInfo.marketComments.comments.size() >= 3) {
				final TextView mShowMore = new TextView(mContext);
				mShowMore.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mShowMore.setGravity(Gravity.CENTER);
				mShowMore.setTextSize(24);
				mShowMore.setTypeface(mRobotoRegular);
				mShowMore.setClickable(true);
				mShowMore.setText(R.string.show_more);
				mShowMore
						.setBackgroundResource(R.drawable.list_selector_holo_dark);
				mCommentsContainer.addView(mShowMore);
				LinearLayout mDiv = new LinearLayout(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				int m1 = ThemeUtil.dpToPx(1, mContext);
				params.setMargins(m1, 0, m1, 0);
				mDiv.setLayoutParams(params);
				mDiv.setBackgroundColor(0xff4d4d4d);
				mCommentsContainer.addView(mDiv);
				mShowMore.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadComments(true);
					}
				});
			}
		} else {
			// No comment data at all hides the whole comments section.
			mCommentsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads information from the current {@link PackageInfo} object into the
	 * header.
	 */
	private void loadPackageInfo() {
		// Does nothing unless the package is installed; the header then uses the locally installed
		// icon, label and size.
		if (mPackageInfo != null)
			try {
				Drawable appIcon = mPackageInfo.applicationInfo
						.loadIcon(getPackageManager());
				mAppIcon.setImageDrawable(appIcon);
				String appTitle = mPackageInfo.applicationInfo.loadLabel(
						getPackageManager()).toString();
				mAppName.setText(appTitle);
				mAppName.setSelected(true);
				// The shown size is the APK length plus the length of the file AppUtils.getDexFile
				// returns, when there is one; a 4 MB APK with a 1 MB dex file shows as about 5 MB.
				File apkFile = new File(mPackageInfo.applicationInfo.sourceDir);
				File dexFile = AppUtils.getDexFile(mPackageInfo.applicationInfo.sourceDir);
				long size = apkFile.length();
				if (dexFile != null)
					size += dexFile.length();
				mAppSizeText.setText(Formatter.formatFileSize(mContext, size));
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {}
	}

	/**
	 * Builds the permission list off the UI thread, then posts the drawing back through mHandler.
	 */
	private void loadPermissions() {
		new Thread() {
			public void run() {
				// Prepares a looper for this thread in case the code it calls creates a Handler.
				Looper.prepare();
				// Permissions from the market data are preferred; the installed package's
				// requested permissions are used only when the market gives none.
				if (mMarketInfo != null && mMarketInfo.permissions != null)
					mKnownPermissions = AppPermissions.getKnownPermissions(
							getPackageManager(), mMarketInfo.permissions);
				if (mKnownPermissions.isEmpty() && mPackageInfo != null
						&& mPackageInfo.requestedPermissions != null) {
					mKnownPermissions = AppPermissions.getKnownPermissions(
							getPackageManager(), mPackageInfo);
				}
				// The list is reordered by protection level before drawing so the rows come out
				// grouped.
				mKnownPermissions = AppPermissions.arrangeByProtectionLevel(
						getPackageManager(), mKnownPermissions);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loadPermissionsLayout(false);
					}
				});
			}
		}.start();
	}

	/**
	 * Draws the permission rows collapsed to three, or all of them when showMore is true; an empty
	 * list hides the section.
	 */
	private void loadPermissionsLayout(boolean showMore) {
		LinearLayout mPermissions = (LinearLayout) findViewById(R.id.permissions_layout);
		if (!mKnownPermissions.isEmpty()) {
			if (mPermissions.getVisibility() != View.VISIBLE) {
				mPermissions.setVisibility(View.VISIBLE);
				mPermissions.startAnimation(fade_in);
			}
			mPermissionsLayout.removeAllViews();
			int i = 0;
			for (AppPermissions.PermInfo perm : mKnownPermissions) {
				View row = mInflater.inflate(R.layout.permission_row,
						mPermissionsLayout, false);
				View protectionColor = (View) row
						.findViewById(R.id.protection_color);
				TextView permissionLabel = (TextView) row
						.findViewById(R.id.permission_label);
				TextView permissionDetails = (TextView) row
						.findViewById(R.id.permission_details);
				// Each row gets a color strip from its protection level: red for dangerous, blue
				// for signature and green for anything else.
				switch (perm.permissionInfo.protectionLevel) {
				case PermissionInfo.PROTECTION_DANGEROUS:
					protectionColor.setBackgroundResource(R.drawable.bg_repeat_red);
					break;
				case PermissionInfo.PROTECTION_SIGNATURE:
					protectionColor
							.setBackgroundResource(R.drawable.bg_repeat_blue);
					break;
				default:
					protectionColor
							.setBackgroundResource(R.drawable.bg_repeat_green);
				}
				String label = perm.getLabel(getPackageManager());
				// Capitalizes the first letter of the label; "read contacts" becomes "Read
				// contacts".
				label = label.substring(0, 1).toUpperCase() + label.substring(1);
				permissionLabel.setText(label);
				permissionDetails.setText(perm.getDescription(getPackageManager()));
				mPermissionsLayout.addView(row);
				
				permissionLabel.setTypeface(mRobotoLight);
				permissionDetails.setTypeface(mRobotoThin);
				
				// Adds a 1-pixel divider after the row just added.
				if (i <= mKnownPermissions.size() - 1) {
					LinearLayout mDiv = new LinearLayout(mContext);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					int m1 = ThemeUtil.dpToPx(1, mContext);
					params.setMargins(m1, 0, m1, 0);
					mDiv.setLayoutParams(params);
					mDiv.setBackgroundColor(0xff4d4d4d);
					mPermissionsLayout.addView(mDiv);
				}
				i++;
				// i counts rows already added, so the collapsed list stops once the third row is
				// in.
				if (!showMore && i >= 3)
					break;
			}
			// With three or more permissions in collapsed mode, a tappable "show more" row redraws
			// the list expanded.
			if (!showMore
					&& mKnownPermissions.size() >= 3) {
				final TextView mShowMore = new TextView(mContext);
				mShowMore.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mShowMore.setGravity(Gravity.CENTER);
				mShowMore.setTextSize(24);
				mShowMore.setTypeface(mRobotoRegular);
				mShowMore.setClickable(true);
				mShowMore.setText(R.string.show_more);
				mShowMore
						.setBackgroundResource(R.drawable.list_selector_holo_dark);
				mPermissionsLayout.addView(mShowMore);
				LinearLayout mDiv = new LinearLayout(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				int m1 = ThemeUtil.dpToPx(1, mContext);
				params.setMargins(m1, 0, m1, 0);
				mDiv.setLayoutParams(params);
				mDiv.setBackgroundColor(0xff4d4d4d);
				mPermissionsLayout.addView(mDiv);
				mShowMore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadPermissionsLayout(true);
					}
				});
			}
		} else {
			mPermissions.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses a byte array into an image and adds the image to its corresponding
	 * view.
	 * 
	 * @param imageByteArray
	 *            The encoded screenshot image
	 * @param id
	 *            The sender id of the screenshot request
	 */
	private void loadScreenshot(byte[] imageByteArray, final String id) {
		// Handles one screenshot reply from the Play API; null bytes are skipped without adding a
		// view.
		if (imageByteArray != null) {
			try {
				// Convert bytes to image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				options.inTempStorage = new byte[12 * 1024];
				Bitmap image = BitmapFactory.decodeByteArray(imageByteArray, 0,
						imageByteArray.length, options);
				// Portrait images take a 100 by 177 dp slot; when height is less than width the
				// slot widens to 283 dp.
				int height = (int) ThemeUtil.convertDpToPixel(177, mContext),
				width = (int) ThemeUtil.convertDpToPixel(100, mContext);
				int padding = (int) ThemeUtil.convertDpToPixel(2, mContext);
				if (image.getHeight() < image.getWidth())
					width = (int) ThemeUtil.convertDpToPixel(283, mContext);
				// Stores the raw bytes in the viewer intent under the sender id and records the
				// id, so the viewer gets the images and their order from one intent.
				mScreenshotViewerIntent.putExtra(id, imageByteArray);
				mScreenshotIds.add(id);
				final ImageView screenshot = new ImageView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, height);
				screenshot.setPadding(padding, 0, padding, 0);
				screenshot.setLayoutParams(params);
				screenshot.setImageBitmap(image);
				mScreenshotsLayout.addView(screenshot);
				screenshot.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rebuilds the id array at click time so it includes screenshots that
						// arrived after this one, and uses this view's own index as the start
						// position.
						int pos = 0;
						String[] urls = new String[mScreenshotIds.size()];
						for (int i = 0; i < mScreenshotIds.size(); i++) {
							urls[i] = mScreenshotIds.get(i);
							if (urls[i].equals(id))
								pos = i;
						}
						mScreenshotViewerIntent.putExtra("screenshot_urls",
								urls);
						mScreenshotViewerIntent.putExtra("screenshot_position",
								pos);
						mContext.startActivity(mScreenshotViewerIntent);
					}
				});
				
				// When the first screenshot arrives the progress bar fades out, and the animation
				// listener removes it from layout at the end.
				if (mScreenshotsProgress.getVisibility() == View.VISIBLE) {
					// Animate progress bar and show the first screenshot
					fade_out
							.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationEnd(Animation arg0) {
									mScreenshotsProgress.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation arg0) {}

								@Override
								public void onAnimationStart(Animation arg0) {}
								
							});
					mScreenshotsProgress.startAnimation(fade_out);
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Failed setting screenshot", e);
			} catch (Exception e) {
				Log.e(TAG, "Failed setting screenshot", e);
			}
		}
	}

	/**
	 * Searches AppAwareApi by the current app's title on a background thread; mMarketInfo must
	 * already be set.
	 */
	private void loadSimilarAppsFromAppaware() {
		new Thread() {
			public void run() {
				Looper.prepare();
				final List<MarketInfo> similarApps = AppAwareApi
						.convertQueryResultsToMarketInfoList(AppAwareApi
								.searchApps(mMarketInfo.appTitle));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An empty or null result leaves the section hidden; otherwise each result
						// except the current package becomes a tappable row.
						if (similarApps != null && similarApps.size() != 0) {
							if (mSimilarAppsLayout.getVisibility() != View.VISIBLE) {
								mSimilarAppsLayout.setVisibility(View.VISIBLE);
								mSimilarAppsLayout.startAnimation(fade_in);
							}
							for (final MarketInfo marketInfo : similarApps) {
								if (!marketInfo.packageName
										.equals(mPackageName)) {
									try {
										final View appView = mInflater.inflate(
												R.layout.small_app,
												mAppsLayout, false);
										ImageView icon = (ImageView) appView
												.findViewById(R.id.icon);
										TextView appTitle = (TextView) appView
												.findViewById(R.id.app_name);
										appTitle.setText(marketInfo.appTitle);
										// The icon is loaded asynchronously; if it fails or is
										// cancelled the whole row is hidden, so rows can vanish
										// after they were added.
										imageLoader.displayImage(marketInfo.iconUrl, icon, options, new ImageLoadingListener() {
											
											@Override
											public void onLoadingStarted(String imageUri, View view) {}
											
											@Override
											public void onLoadingFailed(String imageUri, View view, FailReason arg1) {
												appView.setVisibility(View.GONE);
											}
											
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap arg0) {}
											
											@Override
											public void onLoadingCancelled(String imageUri, View view) {
												appView.setVisibility(View.GONE);
											}
										});
										mAppsLayout.addView(appView);
										appView.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// The preference picks the destination on every tap,
												// not once when the row is built.
												if (mSharedPrefs.getBoolean(
														PREF_OPEN_SIMILAR_APPS_IN_MARKET,
														false)) {
													AppUtils.openAppDetailsInGooglePlay(
															mContext,
															marketInfo.packageName);
												} else {
													Intent intent = new Intent(
															mContext,
															MarketDetailsActivity.class);
													intent.putExtra(
															"package_name",
															marketInfo.packageName);
													mContext.startActivity(intent);
												}
											}
										});
									} catch (Exception e) {
										// If building a row throws before any row exists, the
										// similar-apps section is hidden again.
										if (mAppsLayout.getChildCount() == 0)
											mSimilarAppsLayout
													.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				});
			};
		}.start();
	}

	/**
	 * Turns a YouTube watch link into a thumbnail on a background thread; called only for links
	 * that contain both "youtube" and "watch?v=".
	 */
	private void loadYouTubeThumbnail() {
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// v is the index just after the last "watch?v=", and the next 11 characters
					// are taken as the video id; a link that ends sooner throws and is caught
					// below.
					int v = mMarketInfo.promoVideo.lastIndexOf("watch?v=")
							+ "watch?v=".length();
					String thumbnailUrl = mMarketInfo.promoVideo.substring(v,
							v + 11);
					thumbnailUrl = "http://img.youtube.com/vi/" + thumbnailUrl
							+ "/default.jpg";
					// Downloads and decodes the thumbnail on this thread; only a successful decode
					// is posted to the UI, where the hidden thumbnail view is shown.
					final Bitmap bmp = BitmapFactory.decodeStream(new URL(
							thumbnailUrl).openConnection().getInputStream());
					if (bmp != null)
						mHandler.post(new Runnable() {
							public void run() {
								ImageView mThumbnail = (ImageView) findViewById(R.id.video_thumbnail);
								mThumbnail.setImageBitmap(bmp);
								mThumbnail.setVisibility(View.VISIBLE);
							}
						});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Opens a new details screen for the given package through the package_name extra.
	 */
	public static void openMarketDetails(Context context, String packageName) {
		Intent intent = new Intent(context, MarketDetailsActivity.class);
		intent.putExtra("package_name", packageName);
		context.startActivity(intent);
	}

	/**
	 * Asks the Play API for an icon; the sender id is the bare appid, which the receiver compares
	 * with mMarketInfo.appId to tell the main icon from a similar app's icon.
	 */
	private void requestAppIcon(String appid) {
		Intent request = new Intent();
		request.setAction("com.valdaza.apps.google.play.api.ACTION_GET_APP_ICON");
		request.setPackage(MARKET_API_PNAME);
		request.putExtra("request_code", 6);
		request.putExtra("appid", appid);
		request.putExtra("sender_id", appid);
		mContext.sendBroadcast(request);
	}

	/**
	 * Requests the first 10 comments starting at index 0; replies arrive with request_code 5.
	 */
	private void requestComments() {
		Intent request = new Intent();
		request.setAction("com.valdaza.apps.google.play.api.ACTION_GET_COMMENTS");
		request.setPackage(MARKET_API_PNAME);
		request.putExtra("appid", mMarketInfo.appId); // The Google Play ID
		request.putExtra("sender_id", ID_GET_COMMENTS + mMarketInfo.appId);
		request.putExtra("entries_count", 10);
		request.putExtra("start_index", 0);
		request.putExtra("request_code", 5);
		mContext.sendBroadcast(request);
	}

	/**
	 * Starts the Play API path; the reply with request_code 1 triggers every follow-up request,
	 * and a failure with this sender id shows the no-info dialog.
	 */
	private void requestMarketInfoFromApi() {
		Intent request = new Intent();
		request.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE");
		request.setPackage(MARKET_API_PNAME);
		request.putExtra("request_code", 1);
		request.putExtra("package", mPackageName);
		request.putExtra("sender_id", ID_GET_APP_INFO + mPackageName);
		mContext.sendBroadcast(request);
	}

	/**
	 * Sends a store search for the given text tagged with a "QUERY:" sender id; no request_code is
	 * set here.
	 */
	private void requestMarketQuery(String query) {
		Intent request = new Intent();
		String senderId = "QUERY:" + query;
		request.setAction("com.valdaza.apps.google.play.api.ACTION_QUERY_MARKET");
		request.setPackage(MARKET_API_PNAME);
		request.putExtra("query", query);
		request.putExtra("sender_id", senderId);
		mContext.sendBroadcast(request);
	}

	/**
	 * Replaces the viewer intent, then sends one request for each screenshot number from 1 to
	 * screenshotCount; with appId "x" and three screenshots the ids are "get_screenshot:x1" to
	 * "get_screenshot:x3".
	 */
	private void requestScreenshots() {
		mScreenshotViewerIntent = new Intent(mContext, ScreenshotViewer.class);
		for (int i = 1; i <= mMarketInfo.screenshotCount; i++) {
			String senderId = ID_GET_SCREENSHOT + mMarketInfo.appId + i;
			Intent request = new Intent();
			request.setAction("com.valdaza.apps.google.play.api.ACTION_GET_SCREENSHOT");
			request.setPackage(MARKET_API_PNAME);
			request.putExtra("request_code", 4);
			request.putExtra("appid", mMarketInfo.appId); // The Google Play ID
			request.putExtra("sender_id", senderId);
			request.putExtra("screenshot_number", String.valueOf(i));
			mContext.sendBroadcast(request);
		}
	}

	/**
	 * Sets the app's name, developer name, version and download count.
	 */
	private void setAppInfo() {
		mAppName.setText(mMarketInfo.appTitle);
		mAppName.setSelected(true);
		mDeveloperName.setText(mMarketInfo.creator);
		// The version line is built in code with a fixed "Version " prefix.
		mVersionText.setText("Version " + mMarketInfo.version);
		mDownloadCountText.setText(mMarketInfo.downloadText);
	}

	/**
	 * Sets the app's description.
	 */
	private void setDescription() {
		// Null or empty text hides the section; otherwise the newline count decides whether the
		// expand icon appears.
		if (mMarketInfo.description != null && !mMarketInfo.description.equals("")) {
			final int SHOW_MAX_LINES = 6;
			// Counts lines by splitting on newlines, so 8 lines is more than the 6-line limit and
			// shows the icon.
			int lines = mMarketInfo.description.split("\n").length;
			// Newlines become <br> because Html.fromHtml treats raw newlines as plain spaces.
			String description = mMarketInfo.description.replaceAll("\n",
					"<br>");
			mDescriptionText.setText(Html.fromHtml(description));
			if (lines > SHOW_MAX_LINES) {
				mIconExpandDescription.setVisibility(View.VISIBLE);
			}
			mDescriptionLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap toggles between the 6-line limit and an effectively unlimited 10000
					// lines, and swaps the arrow icon to match.
					if (mExpandedDescription) {
						mExpandedDescription = false;
						mDescriptionText.setMaxLines(SHOW_MAX_LINES);
						mIconExpandDescription
								.setImageResource(R.drawable.collapsed);
					} else {
						mExpandedDescription = true;
						mDescriptionText.setMaxLines(10000);
						mIconExpandDescription
								.setImageResource(R.drawable.expanded);
					}
				}
			});
		} else {
			mDescriptionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the developer address and makes the row start an email with the address and the app
	 * title as subject; with no address, the row and its divider are hidden.
	 */
	private void setDeveloperEmail() {
		if (mMarketInfo.developerEmail != null && !mMarketInfo.developerEmail.equals("")) {
			((TextView) findViewById(R.id.email_name)).setText(mMarketInfo.developerEmail);
			mEmailDeveloper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					String address = mMarketInfo.developerEmail;
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
					intent.putExtra(Intent.EXTRA_SUBJECT, mMarketInfo.appTitle);
					intent.setType("plain/text");
					List<ResolveInfo> availableMailingApps = mContext
							.getPackageManager().queryIntentActivities(intent,
									0);
					// Removes at most the first match of one fixed package name from the list of
					// activities that can handle the intent.
					for (Iterator<ResolveInfo> i = availableMailingApps
							.iterator(); i.hasNext();) {
						String pname = i.next().activityInfo.packageName;
						if (pname.equals("com.google.android.apps.docs")) {
							i.remove();
							break;
						}
					}
					// When exactly one handler remains the intent is aimed straight at it, so no
					// picker is needed; a failure to start is ignored.
					if (availableMailingApps.size() == 1)
						intent.setPackage(availableMailingApps.get(0).activityInfo.packageName);
					try {
						mContext.startActivity(intent);
					} catch (Exception e) {}
				}
			});
		} else {
			mEmailDeveloper.setVisibility(View.GONE);
			findViewById(R.id.div_email).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the developer section with a fade and fills its three rows; each row hides itself when
	 * its value is missing.
	 */
	private void setDeveloperLayout() {
		RelativeLayout mDeveloperLayout = (RelativeLayout) findViewById(R.id.layout_developer);
		mDeveloperLayout.setVisibility(View.VISIBLE);
		mDeveloperLayout.startAnimation(fade_in);
		setDeveloperWebsite();
		setDeveloperEmail();
		setPromotionalVideo();
	}

	/**
	 * Sets the developer's website.
	 */
	private void setDeveloperWebsite() {
		// The website row opens the address with ACTION_VIEW; with no handler the tap does
		// nothing.
		if (mMarketInfo.developerWebsite != null
				&& !mMarketInfo.developerWebsite.equals("")) {
			((TextView) findViewById(R.id.site_url)).setText(mMarketInfo.developerWebsite);
			mVisitWebpage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(mMarketInfo.developerWebsite)));
					} catch (ActivityNotFoundException e) {
					}
				}
			});
		} else {
			mVisitWebpage.setVisibility(View.GONE);
			findViewById(R.id.div_website).setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the button text to "Open" for an installed package or to the market price otherwise,
	 * and shows the overflow menu only when the package is installed; also used by onResume to
	 * refresh after an install or uninstall.
	 */
	private void setHeaderButtons() {
		if (mInstallButton != null) {
			if (mPackageInfo != null) {
				mInstallButton.setText(R.string.btn_open);
			} else if (mMarketInfo != null) {
				// With neither package info nor market info, the button keeps its previous text
				// but is still made visible.
				mInstallButton.setText(mMarketInfo.price);
			}
			if (mInstallButton.getVisibility() != View.VISIBLE) {
				mInstallButton.setVisibility(View.VISIBLE);
				mInstallButton.startAnimation(fade_in);
			}
			
			if (mPackageInfo != null) {
				if (mOverflowMenu.getVisibility() != View.VISIBLE) {
					mOverflowMenu.setVisibility(View.VISIBLE);
					mOverflowMenu.startAnimation(fade_in);
				}
			} else if (mOverflowMenu.getVisibility() == View.VISIBLE) {
				mOverflowMenu.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the install size.
	 */
	private void setInstallSize() {
		// A zero install size is taken as unknown and keeps whatever size text is there, such as
		// the local size from loadPackageInfo.
		if (mMarketInfo.installSize != 0) {
			mAppSizeText.setVisibility(View.VISIBLE);
			mAppSizeText.setText(Formatter.formatFileSize(mContext,
					mMarketInfo.installSize));
		}
	}

	private void setPromotionalVideo() {
		// A thumbnail is fetched only for YouTube watch links; any other non-empty link still
		// shows as text and opens with ACTION_VIEW.
		if (mMarketInfo.promoVideo != null && !mMarketInfo.promoVideo.equals("")) {
			if (mMarketInfo.promoVideo.contains("youtube")
					&& mMarketInfo.promoVideo.contains("watch?v=")) {
				loadYouTubeThumbnail();
			}
			((TextView) findViewById(R.id.video_url)).setText(mMarketInfo.promoVideo);
			mPromotionalVideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(mMarketInfo.promoVideo)));
					} catch (ActivityNotFoundException e) {
					}
				}
			});
		} else {
			mPromotionalVideo.setVisibility(View.GONE);
			findViewById(R.id.div_video).setVisibility(View.GONE);
		}
	}

	private void setRating() {
		// 4.5 is the fallback when the rating text is null or cannot be parsed, so the bar always
		// shows a value.
		float rating = 4.5f;
		try {
			rating = Float.parseFloat(mMarketInfo.rating);
		} catch (Exception e) {}
		mRatingBar.setVisibility(View.VISIBLE);
		mRatingBar.setRating(rating);
		// Formats the count with the device locale's grouping, for example 12345 becomes "12,345"
		// in English.
		mRatingCountText.setText(NumberFormat.getInstance().format((double) mMarketInfo.ratingCount));
	}

	/**
	 * Loads the recent changes view from the {@link MarketInfo} object if any
	 * were loaded.
	 */
	private void setRecentChanges() {
		// Works like setDescription: newlines become <br>, more than six lines shows the expand
		// icon, and taps toggle between 6 and 10000 lines.
		if (mMarketInfo.recentChanges != null && !mMarketInfo.recentChanges.equals("")) {
			final int SHOW_MAX_LINES = 6;
			int lines = mMarketInfo.recentChanges.split("\n").length;
			String changes = mMarketInfo.recentChanges.replaceAll("\n", "<br>");
			mWhatsNewText.setText(Html.fromHtml(changes));
			if (lines > SHOW_MAX_LINES) {
				mIconExpandWhatsNew.setVisibility(View.VISIBLE);
			}
			mWhatsNewLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mExpandedWhatsNew) {
						mExpandedWhatsNew = false;
						mWhatsNewText.setMaxLines(SHOW_MAX_LINES);
						mIconExpandWhatsNew.setImageResource(R.drawable.collapsed);
					} else {
						mExpandedWhatsNew = true;
						mWhatsNewText.setMaxLines(10000);
						mIconExpandWhatsNew.setImageResource(R.drawable.expanded);
					}
				}
			});
		} else {
			mWhatsNewLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Cannot be dismissed by back or outside taps; "Exit" closes the host activity and "OK" only
	 * closes the dialog.
	 */
	private void showAuthenticationDialog() {
		new EasyDialog.Builder(mContext)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setTitle(R.string.dt_authenticate)
				.setMessage(R.string.dm_authenticate_google_play_api)
				.setNegativeButton(R.string.db_exit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (mContext instanceof Activity)
									getActivity().finish();
							}
						})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * The negative button leads to the store page of the companion API package; shown only when
	 * that package is missing.
	 */
	private void showFirstDialogMessage() {
		new EasyDialog.Builder(mContext)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setTitle(R.string.dt_google_play_api)
				.setMessage(R.string.dm_market_details_first_load)
				.setNegativeButton(R.string.db_market_api,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								AppUtils.openAppDetailsInGooglePlay(mContext,
										MarketDetails.MARKET_API_PNAME);
							}
						})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Starts the companion's activity with request code 3; the result returns through the host to
	 * onActivityResult, which handles only code 3.
	 */
	public void checkForAuthentication(Activity context) {
		if (context == null)
			return;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.valdaza.apps.google.play.api",
				"com.valdaza.apps.google.play.api.MarketApiActivity"));
		intent.putExtra("request_code", 3);
		context.startActivityForResult(intent, 3);
	}

	public void hideHeader() {
		findViewById(R.id.market_header).setVisibility(View.GONE);
	}

	/**
	 * A null PackageInfo shows the no-info dialog under the app's own name; otherwise the header
	 * is filled locally first and the market data is loaded next.
	 */
	public void load(PackageInfo packageInfo) {
		if (packageInfo == null) {
			mPackageName = getString(R.string.this_app);
			showNoMarketInfoDialog();
		} else {
			mPackageInfo = packageInfo;
			mPackageName = packageInfo.packageName;
			loadPackageInfo();
			final boolean HAS_CHECKED_FOR_AUTH = mSharedPrefs.getBoolean(
					KEY_CHECKED_FOR_AUTHENTICATION, false);
			// When the Play API exists but has never answered an authentication check, loading is
			// left to onActivityResult, which calls load again after the first result.
			if (mHasGooglePlayApi && !HAS_CHECKED_FOR_AUTH) {
				Log.i(TAG, "Waiting for authentication check before loading.");
			} else {
				// The Play API is used only when it is installed, authenticated and not overridden
				// by PREF_USE_APPAWARE_API; every other case uses AppAwareApi.
				if (mMarketApiIsAuthenticated
						&& mHasGooglePlayApi
						&& !mSharedPrefs.getBoolean(PREF_USE_APPAWARE_API, false)) {
					Log.i(TAG, "Loading market data with Google Play API");
					requestMarketInfoFromApi();
				} else {
					Log.i(TAG, "Loading market data with AppAware API");
					loadFromAppaware(packageInfo);
				}
			}
		}
	}

	/**
	 * Prefers the installed package through load(PackageInfo); only a package that is not
	 * installed falls back to loading market data by name alone.
	 */
	public void load(final String packageName) {
		if (packageName == null) {
			mPackageName = getString(R.string.this_app);
			showNoMarketInfoDialog();
		} else {
			
			// Same wait as in load(PackageInfo), checked before the package lookup so nothing
			// loads before authentication is known.
			final boolean HAS_CHECKED_FOR_AUTH = mSharedPrefs.getBoolean(
					KEY_CHECKED_FOR_AUTHENTICATION, false);
			if (mHasGooglePlayApi && !HAS_CHECKED_FOR_AUTH) {
				Log.i(TAG, "Waiting for authentication check before loading.");
			} else {
				try {
					load(getPackageManager().getPackageInfo(packageName,
							PackageManager.GET_PERMISSIONS));
				} catch (NameNotFoundException e) {
					mPackageName = packageName;
					if (mMarketApiIsAuthenticated
							&& mHasGooglePlayApi
							&& !mSharedPrefs.getBoolean(PREF_USE_APPAWARE_API, false)) {
						Log.i(TAG, "Loading market data with Google Play API");
						requestMarketInfoFromApi();
					} else {
						Log.i(TAG, "Loading market data with AppAware API");
						loadFromAppaware(packageName);
					}
				}
			}
		}
	}

	/**
	 * Fills the header locally at once, then fetches AppAwareApi details on a background thread
	 * and posts the section loading back to the UI.
	 */
	public void loadFromAppaware(PackageInfo packageInfo) {
		mPackageInfo = packageInfo;
		mPackageName = packageInfo.packageName;
		loadPackageInfo();
		new Thread() {
			public void run() {
				Looper.prepare();
				final HashMap<String, Object> appInfo = AppAwareApi.getPackageDetails(mPackageName);
				// mMarketInfo is built even from a null result; the posted code checks appInfo
				// before using it, so a missing app shows the dialog instead.
				mMarketInfo = new MarketInfo(appInfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (appInfo == null) {
							showNoMarketInfoDialog();
						} else {
							// Order matters: loadAppDetails sets the sections, and
							// loadSimilarAppsFromAppaware then reads mMarketInfo.appTitle.
							loadAppDetails();
							loadScreenshots(mMarketInfo.screenshotUrls);
							loadSimilarAppsFromAppaware();
							loadAppAwareBanner();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Used when no PackageInfo is in hand; looks the package up off the UI thread and, if it turns
	 * out to be installed, posts a header refresh before the market fetch.
	 */
	public void loadFromAppaware(final String packageName) {
		mPackageName = packageName;
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					mPackageInfo = getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loadPackageInfo();
						}
					});
				} catch (NameNotFoundException e1) {}
				final HashMap<String, Object> appInfo = AppAwareApi
						.getPackageDetails(mPackageName);
				mMarketInfo = new MarketInfo(appInfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (appInfo == null) {
							showNoMarketInfoDialog();
						} else {
							loadAppDetails();
							loadScreenshots(mMarketInfo.screenshotUrls);
							loadSimilarAppsFromAppaware();
							loadAppAwareBanner();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Loads screenshots from URLs; null or empty input hides the whole horizontal strip and
	 * returns early.
	 */
	public void loadScreenshots(final String[] screenshotUrls) {
		if (screenshotUrls == null || screenshotUrls.length == 0) {
			Log.i(TAG, "No screenshots for this app");
			findViewById(R.id.hsv_screenshots).setVisibility(View.GONE);
			return;
		}
		final int h = (int) ThemeUtil.convertDpToPixel(177, mContext),
				w = (int) ThemeUtil.convertDpToPixel(100, mContext);
		final int padding = (int) ThemeUtil.convertDpToPixel(2, mContext);
		int index = 0;
		// The progress bar fades out as soon as URLs are known, not when images arrive.
		if (mScreenshotsProgress.getVisibility() == View.VISIBLE) {
			// Animate progress bar and show the first screenshot
			fade_out.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					mScreenshotsProgress.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

				@Override
				public void onAnimationStart(Animation arg0) {}
				
			});
			mScreenshotsProgress.startAnimation(fade_out);
		}
		
		// A placeholder view is added for every URL in input order, so click positions match the
		// URL array even if some images load later or fail.
		for (final String URL : screenshotUrls) {
			
			final ImageView screenshot = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			screenshot.setPadding(padding, 0, padding, 0);
			screenshot.setLayoutParams(params);
			mScreenshotsLayout.addView(screenshot);
			// The position is taken before the increment, so the first view opens the viewer at
			// index 0.
			final int screenshotPosition = index++;
			screenshot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ScreenshotViewer.class);
					intent.putExtra("screenshot_urls", screenshotUrls);
					intent.putExtra("screenshot_position", screenshotPosition);
					mContext.startActivity(intent);
				}
			});
			imageLoader.displayImage(URL, screenshot, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					screenshot.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason reason) {
					screenshot.setVisibility(View.GONE);
					Log.i(TAG, "Failed loading " + URL + " (" + reason + ")");
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap image) {
					// Landscape images widen their slot from 100 dp to 283 dp before the view is
					// shown.
					if (image.getHeight() < image.getWidth())
						screenshot.getLayoutParams().width = (int) ThemeUtil.convertDpToPixel(283, mContext);
					screenshot.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					screenshot.setVisibility(View.GONE);
					Log.i(TAG, "Cancelled loading " + URL);
				}
			});
		}
	}

	/**
	 * Handles the authentication result of request code 3: any result code other than 0, which is
	 * RESULT_CANCELED, counts as authenticated, and both flags are saved.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			mMarketApiIsAuthenticated = resultCode != 0;
			// Read before the flag is written, so it tells whether an earlier result already
			// existed.
			boolean isSecondCheck = mSharedPrefs.getBoolean(KEY_CHECKED_FOR_AUTHENTICATION, false);
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean(KEY_MARKET_API_AUTHENTICATED, mMarketApiIsAuthenticated);
			editor.putBoolean(KEY_CHECKED_FOR_AUTHENTICATION, true);
			editor.commit();
			if (!mMarketApiIsAuthenticated)
				showAuthenticationDialog();
			// Only the first ever result starts loading, because only then did load stop to wait
			// for authentication; later checks just update the flags.
			if (!isSecondCheck) {
				if (mPackageInfo != null)
					load(mPackageInfo);
				else if (mPackageName != null)
					load(mPackageName);
			}
		}
	}

	/**
	 * For an installed package it adds Open (only when a launch intent exists), Uninstall and App
	 * details; a market item follows whenever market data exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mPackageInfo != null) {
			Intent i = getPackageManager().getLaunchIntentForPackage(mPackageName);
			if (i != null)
				menu.add(0, MENU_OPEN_APP, 0, R.string.btn_open).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, MENU_UNINSTALL_APP, 0, R.string.btn_uninstall).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(0, MENU_APP_INFO, 0, R.string.app_details).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		// When the app is not installed the market item shows the price and is always in the
		// action bar; when installed it reads "Google Play" and goes into the overflow.
		if (mMarketInfo != null)
			menu.add(
					0,
					MENU_OPEN_MARKET,
					0,
					mPackageInfo == null ? mMarketInfo.price
							: getString(R.string.google_play)).setShowAsAction(
					mPackageInfo != null ? MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
							: MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/**
	 * Each handled id returns true; unknown ids return false so the host can handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OPEN_MARKET:
			AppUtils.openAppDetailsInGooglePlay(mContext, mPackageName);
			return true;
		case MENU_OPEN_APP:
			AppUtils.launchApp(mContext, mPackageName);
			return true;
		case MENU_UNINSTALL_APP:
			AppUtils.uninstallAppByIntent(mContext, mPackageName);
			return true;
		case MENU_APP_INFO:
			AppUtils.openAppDetailsInSettings(mContext, mPackageName);
			return true;
		}
		return false;
	}

	/**
	 * Unregisters only when initializeGooglePlayApi registered the receiver, since unregistering a
	 * receiver that is not registered throws.
	 */
	public void onPause() {
		if (mInitializedGooglePlayApi)
			mContext.unregisterReceiver(mMarketInfoReceiver);
	}

	/**
	 * Re-checks whether the package is installed, since that can change while paused, and
	 * refreshes the header buttons to match.
	 */
	public void onResume() {
		if (mInitializedGooglePlayApi)
			registerMarketApiReceiver();
		try {
			mPackageInfo = getPackageManager().getPackageInfo(mPackageName,
					PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			mPackageInfo = null;
		}
		setHeaderButtons();
	}

	public void showHeader() {
		findViewById(R.id.market_header).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows an error dialog saying that the Google Play Store doesn't have any
	 * information on the app.
	 */
	public void showNoMarketInfoDialog() {
		// Names the installed app's label when one is known; otherwise the stored package name,
		// which load sets to the this_app string when given null.
		final String message = getString(R.string.dm_no_market_info,
				mPackageInfo == null ? mPackageName : mPackageInfo
						.applicationInfo.loadLabel(getPackageManager()));
		// The negative button opens the companion API's store page without dismissing; "Exit"
		// closes the host activity when the context is one.
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dm_item_not_found)
				.setMessage(message)
				.setNegativeButton(R.string.db_market_api,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.openAppDetailsInGooglePlay(mContext,
										MARKET_API_PNAME);
							}
						})
				.setPositiveButton(R.string.db_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mContext instanceof Activity)
							getActivity().finish();
					}
				}).show();
	}

	/**
	 * A receiver for app details, screenshots, comments, icons and search
	 * results sent by the Google Play API.
	 */
	private BroadcastReceiver mMarketInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Failure replies are acted on only when their sender id matches the app-info request
			// for the current package; other failures are ignored.
			String action = intent.getAction();
			Bundle reqString = intent.getExtras();
			if (action.equals("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED")
					&& reqString.getString("sender_id").equals(
							ID_GET_APP_INFO + mPackageName)) {
				showNoMarketInfoDialog();
			} else if (action
					.equals("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE")) {
				// request_code tells reply types apart: 1 app info, 4 screenshot, 5 comments, 6
				// icon and 7 a list of packages.
				int reqCode = intent.getExtras().getInt("request_code");
				switch (reqCode) {
				case 1:
					// The app-info reply replaces mMarketInfo and fills the screen, then starts
					// all follow-up requests; the later cases read mMarketInfo, so they rely on
					// this reply coming first.
					mMarketInfo = new MarketInfo(intent);
					loadAppDetails();
					requestScreenshots();
					requestComments();
					requestAppIcon(mMarketInfo.appId);
					requestMarketQuery(mMarketInfo.appTitle);
					break;
				case 4: // Screenshot
					byte[] byteArray = intent.getExtras().getByteArray(
							"screenshot");
					String senderId = reqString.getString("sender_id");
					loadScreenshot(byteArray, senderId);
					break;
				case 5: // Comments
					// The first comment reply creates the comment store and later replies append
					// to it; the list is redrawn collapsed each time.
					if (mMarketInfo.marketComments == null)
						mMarketInfo.marketComments = new MarketInfo.MarketComments(intent);
					else
						mMarketInfo.marketComments.addComments(intent);
					loadComments(false);
					break;
				case 6: // appicon
					String id = reqString.getString("sender_id");
					// An icon whose sender id equals the main appId goes to the header; any other
					// id is looked up in mSimilarApps and becomes a similar-app row.
					if (id.equals(mMarketInfo.appId)) {
						byteArray = intent.getExtras().getByteArray("appicon");
						loadAppIcon(byteArray);
					} else {
						try {
							final MarketInfo marketInfo = mSimilarApps.get(id);
							byteArray = intent.getExtras().getByteArray("appicon");
							if (byteArray != null) {
								// Decode failures leave image null, and the row is still added
								// with its default icon.
								Bitmap image = null;
								try {
									// Convert bytes to image
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inSampleSize = 1;
									options.inPurgeable = true;
									options.inDither = false;
									options.inInputShareable = true;
									options.inTempStorage = new byte[12 * 1024];
									image = BitmapFactory.decodeByteArray(byteArray, 0,
											byteArray.length, options);
								} catch (OutOfMemoryError e) {
								} catch (Exception e) {
								}
								if (mSimilarAppsLayout.getVisibility() != View.VISIBLE) {
									mSimilarAppsLayout.setVisibility(View.VISIBLE);
									mSimilarAppsLayout.startAnimation(fade_in);
								}
								View appView = mInflater.inflate(
										R.layout.small_app, mAppsLayout, false);
								ImageView icon = (ImageView) appView
										.findViewById(R.id.icon);
								TextView appTitle = (TextView) appView
										.findViewById(R.id.app_name);
								// An id missing from mSimilarApps gives a null marketInfo, which
								// throws here and is handled by the catch, hiding the section when
								// it has no rows.
								appTitle.setText(marketInfo.appTitle);
								if (image != null) {
									icon.setImageBitmap(image);
								}
								mAppsLayout.addView(appView);
								appView.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (mSharedPrefs.getBoolean(
												PREF_OPEN_SIMILAR_APPS_IN_MARKET,
												false)) {
											AppUtils.openAppDetailsInGooglePlay(
													mContext,
													marketInfo.packageName);
										} else {
											Intent intent = new Intent(mContext,
													MarketDetailsActivity.class);
											intent.putExtra("package_name",
													marketInfo.packageName);
											mContext.startActivity(intent);
										}
									}
								});
							}
							break;
						} catch (Exception e) {
							if (mAppsLayout.getChildCount() == 0)
								mSimilarAppsLayout.setVisibility(View.GONE);
						}
					}
					break;
				case 7: // similar apps
					// Each entry of the packages array names a bundle extra; new entries other
					// than the current package are stored by appId and their icons requested.
					String[] packages = intent.getExtras().getStringArray(
							"packages");
					for (int i = 0; i < packages.length; i++) {
						String p = packages[i];
						Bundle bundle = intent.getExtras().getBundle(p);
						if (bundle != null) {
							MarketInfo marketInfo = new MarketInfo(bundle);
							if (!marketInfo.packageName.equals(mPackageName) && !mSimilarApps.containsKey(marketInfo.appId)) {
								mSimilarApps.put(marketInfo.appId, marketInfo);
								requestAppIcon(marketInfo.appId);
							}
						}
						// Collection stops once 8 similar apps are stored, which bounds the icon
						// requests.
						if (mSimilarApps.size() == 8)
							break;
					}
					break;
				}
			}
		}
	};

	/**
	 * Registers one receiver for the API's response, failure and finished actions; each call must
	 * be balanced by the unregister in onPause.
	 */
	private void registerMarketApiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE");
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED");
		filter.addAction("com.valdaza.apps.google.play.api.ACTION_FINISHED");
		mContext.registerReceiver(mMarketInfoReceiver, filter);
	}
}
