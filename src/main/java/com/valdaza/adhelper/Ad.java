package com.valdaza.adhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows one ad inside a caller-supplied LinearLayout: AdMob when the ad info allows it, otherwise
 * an image banner, plus an optional one-time popup dialog. Every constructor counts one app use in
 * shared preferences.
 */
public class Ad {

    public static final String KEY_APP_USES = "num_of_times_started";
    private static final String TAG = "Ad";
    private static final String BASE_URL = "https://adserver.example/ads/";

    private SharedPreferences mPrefs;
    private OnAdLoadedListener mOnAdLoadedListener;
    private Activity mActivity;
    private LinearLayout mAdView;
    private AdView mAdmobAd;
    private AdInfo mAdInfo;

    private String mUrl;

    private int mDrawableId = -1;

    public interface OnAdLoadedListener {
        void OnAdLoaded();
    }

    /**
     * Runs on the thread that built the Ad, so UI work from the loader thread is posted here.
     * Message 0 applies mAdInfo after loadAdFromJSON; message 1 shows the popup from mAdInfo,
     * which setAd assigns just before posting it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // set the ad loaded from the json file
                setAd(mAdInfo);
                break;

            case 1:
                // show the popup ad
                if (!mActivity.isFinishing()) {
                    String popupTitle = mAdInfo.getPopupTitle();
                    String popupMessage = mAdInfo.getPopupMessage();
                    String positiveButtonText = mAdInfo.getPositiveButtonText();
                    String negativeButtonText = mAdInfo.getNegativeButtonText();
                    String popupUrl = mAdInfo.getPopupUrl();
                    int whichBtn = mAdInfo.getWhichBtn();
                    try {
                        showPopupAd(popupTitle, popupMessage, positiveButtonText, negativeButtonText, popupUrl, whichBtn);
                    } catch (Exception e) {
                        // failed to show the alert
                    }
                }
                break;
            }
        }
    };

    private String mPackageName;

    public Ad(Activity activity, int layoutId) {
        this(activity, (LinearLayout) activity.findViewById(layoutId), -1);
    }

    public Ad(Activity activity, int layoutId, int defaultAdId) {
        this(activity, (LinearLayout) activity.findViewById(layoutId), defaultAdId);
    }

    public Ad(Activity activity, LinearLayout adView) {
        this(activity, adView, -1);
    }

	public Ad(Activity activity, LinearLayout adView, int imageId) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mActivity = activity;
		mAdView = adView;
		mDrawableId = imageId;
        updateUses();
	}

	/**
	 * 
	 * @return the AdMob view, or null if none was set
	 */
	public AdView getAdmobView() {
		return mAdmobAd;
	}

	/**
	 * 
	 * @return LinearLayout that contains the ImageView
	 */
	public LinearLayout getDefaultAdView() {
		return mAdView;
	}

    /**
     * Checks if the API is supported
     * @param supportedVersions an array of integers representing the supported api's
     * @return whether the API is supported or not
     */
    public boolean isSdkVersionSupported(int[] supportedVersions) {
        boolean added = false;
        if (supportedVersions != null) {
            for (int version : supportedVersions) {
                if (version == android.os.Build.VERSION.SDK_INT) {
                    added = true;
                    break;
                }
            }
        }

        return added;
    }

    /**
     * Retrieves the AdInfo in a Thread.
     * Once it's retrieved, the Handler sets the Ad
     */
	public void loadAdFromJSON() {
        // Runs the network fetch off the UI thread. mAdInfo is written here and read in the
        // handler only after message 0 is sent.
        new Thread() {
			public void run() {
                mPackageName = mActivity.getPackageName();
                // Example: package "com.foo.app" gives BASE_URL + "com.foo.app.js".
                mUrl = BASE_URL + mPackageName + ".js";
                AdParser adParser = new AdParser(mUrl);
                mAdInfo = adParser.parseAdInfo();
                mHandler.sendEmptyMessage(0);
			}
        }.start();
    }

    public void loadFromSettings() {
        mAdInfo = new AdInfo();
        int[] defaultAdmobApi = null;
        // Only whether the current SDK was supported is stored, not the list. The version list is
        // rebuilt as either the current SDK_INT, which matches, or -1, which never matches, so
        // setAd reaches the same verdict.
        if (mPrefs.getBoolean("admob_sdk_versions", isSdkVersionSupported(AdInfo.VAL_ADMOB_SDK_VERSIONS))) {
            defaultAdmobApi = new int[1];
            defaultAdmobApi[0] = android.os.Build.VERSION.SDK_INT;
        } else {
            defaultAdmobApi = new int[1];
            defaultAdmobApi[0] = -1;
        }

        mAdInfo.setEnableAds(mPrefs.getBoolean("enable_ads", true));
        mAdInfo.setEnableAdMob(mPrefs.getBoolean("enable_admob", true));
        mAdInfo.setAdmobMaxSdkInt(mPrefs.getInt("max_admob_sdk_version", 10));
        mAdInfo.setAdmobSdkVersions(defaultAdmobApi);
        mAdInfo.setAdmobPublisherId(mPrefs.getString("admob_publisher_id", AdInfo.VAL_ADMOB_PUBLISHER_ID));
        mAdInfo.setInappAd(mPrefs.getBoolean("inapp_ad", true));
        mAdInfo.setInappUrl(mPrefs.getString("inapp_url", "market://details?id=com.example.toolboxpro"));
        mAdInfo.setInappBannerUrl(mPrefs.getString("ad_banner", ""));
        mAdInfo.setPopupAd(mPrefs.getBoolean("popup_ad", false));
        mAdInfo.setPopupAdId(mPrefs.getInt("popup_ad_id", 1));
        mAdInfo.setPopupTitle(mPrefs.getString("popup_title", ""));
        mAdInfo.setPopupMessage(mPrefs.getString("popup_ad_message", ""));
        mAdInfo.setPositiveButtonText(mPrefs.getString("popup_ad_positive_button_text", ""));
        mAdInfo.setNegativeButtonText(mPrefs.getString("popup_ad_negative_button_text", ""));
        mAdInfo.setWhichBtn(mPrefs.getInt("popup_which_btn", 0));
        mAdInfo.setPopupUrl(mPrefs.getString("popup_ad_url", ""));

        setAd(mAdInfo);
    }

    public void onDestroy() {
        if (mAdmobAd != null) {
            mAdmobAd.destroy();
        }
    }

    /**
     * Saves the current ad settings to the shared preferences
     * @return whether the settings have been written to disk, false if no ad info is loaded
     */
	public boolean saveSettings() {
        if (mAdInfo == null) {
            return false;
        }
		Editor edit = mPrefs.edit();
		edit.putBoolean("enable_ads", mAdInfo.isEnableAds());
		edit.putBoolean("enable_admob", mAdInfo.isEnableAdMob());
		edit.putInt("max_admob_sdk_version", mAdInfo.getAdmobMaxSdkInt());
		edit.putString("admob_publisher_id", mAdInfo.getAdmobPublisherId());
		edit.putBoolean("inapp_ad", mAdInfo.isInappAd());
		edit.putString("inapp_url", mAdInfo.getInappUrl());
		edit.putString("ad_banner", mAdInfo.getInappBannerUrl());
		edit.putBoolean("popup_ad", mAdInfo.isPopupAd());
		edit.putInt("popup_ad_id", mAdInfo.getPopupAdId());
		edit.putString("popup_title", mAdInfo.getPopupTitle());
		edit.putString("popup_ad_message", mAdInfo.getPopupMessage());
		edit.putString("popup_ad_positive_button_text", mAdInfo.getPositiveButtonText());
		edit.putString("popup_ad_negative_button_text", mAdInfo.getNegativeButtonText());
		edit.putInt("popup_which_btn", mAdInfo.getWhichBtn());
		edit.putString("popup_ad_url", mAdInfo.getPopupUrl());
        // The mirror of the boolean read in loadFromSettings: a list collapses to "contains the
        // running SDK".
        edit.putBoolean("admob_sdk_versions", isSdkVersionSupported(mAdInfo.getAdmobSdkVersions()));
		Log.i(TAG, "Saved ad settings");
		return edit.commit();
	}

	public void setAd(AdInfo adInfo) {
        if (adInfo.isEnableAds()) {
            // AdMob is used only if enabled, listed for the running SDK, and available. Otherwise
            // the in-app banner is the fallback, if it is enabled.
            if (adInfo.isEnableAdMob() && isSdkVersionSupported(adInfo.getAdmobSdkVersions()) && AdHelper.isAdmobAvailable(mActivity)) {
			    // set admob
                setAdmobAd(adInfo.getAdmobPublisherId());
		    } else if (adInfo.isInappAd()) {
                // set banner ad
                String inappUrl = adInfo.getInappUrl();
                String bannerUrl = adInfo.getInappBannerUrl();
                // An empty banner URL falls back to the bundled drawable, but only when one was
                // given. The -1 id means none.
                if (bannerUrl.equals("")) {
                    if (mDrawableId != -1) {
                        setDefaultAd(mDrawableId, "market://details?id=com.example.toolboxpro");
                    }
                } else {
                    setDefaultAd(bannerUrl, inappUrl);
                }
            }

            boolean isPopupAd = adInfo.isPopupAd();
            // -1 is the default here so that a first run never matches a real popup id.
            // loadFromSettings reads the same key with a default of 1.
            int curPopupId = mPrefs.getInt("popup_ad_id", -1);
            int newPopupId = adInfo.getPopupAdId();
            // The popup appears only when its id differs from the stored one, and the id is saved
            // before it is shown, so each popup id is offered once. If KEY_APP_USES is absent the
            // use count is read as 2.
            if (isPopupAd && curPopupId != newPopupId && mPrefs.getInt(KEY_APP_USES, 2) >= adInfo.getPopupMinUses()) {
                // set popup id for current popup Ad
                Editor edit = mPrefs.edit();
                edit.putInt("popup_ad_id", adInfo.getPopupAdId());
                edit.commit();
                mAdInfo = adInfo;
                // show popup ad in 1 second
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
        // The listener fires even when ads are disabled, so callers always get a callback. A
        // successful placement fires it twice: once in the setter and once here.
        if (mOnAdLoadedListener != null) mOnAdLoadedListener.OnAdLoaded();
	}

	public void setAdmobAd(String publisherID) {
		Log.i(TAG, "set admob ad");
        mAdmobAd = new AdView(mActivity, AdSize.SMART_BANNER, publisherID);
		
		LayoutParams lp = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		mAdView.addView(mAdmobAd, lp);
		
		Set<String> mSet = new HashSet<String>();
        mSet.add("android");
        mSet.add("root");
        mSet.add("google");
        mSet.add("verizon");
        mSet.add("droid");
        
        AdRequest request = new AdRequest();
        request.setGender(AdRequest.Gender.MALE);
        request.setKeywords(mSet);
		
		mAdmobAd.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(com.google.ads.Ad ad) {}

			@Override
			public void onFailedToReceiveAd(com.google.ads.Ad ad, ErrorCode errorCode) {
				Log.i(TAG, "Failed to receive admob ad. ErrorCode: " + errorCode);
				// When AdMob fails, the bundled drawable is shown instead, if one was given.
				if (mDrawableId != -1) {
					setDefaultAd(mDrawableId, "market://details?id=com.example.toolboxpro");
				}
			}

			@Override
			public void onLeaveApplication(com.google.ads.Ad ad) {}

			@Override
			public void onPresentScreen(com.google.ads.Ad ad) {}

			@Override
			public void onReceiveAd(com.google.ads.Ad ad) {}
			
		});
		
		mAdmobAd.loadAd(request);
		setVisibility(View.VISIBLE);

        if (mOnAdLoadedListener != null) mOnAdLoadedListener.OnAdLoaded();
	}
	
	/**
	 * This writes a static field, so it affects every Ad that reads the default publisher id
	 * later, including loadFromSettings when no preference is stored.
	 */
	public void setAdmobPublisherId(String publisherId) {
		AdInfo.VAL_ADMOB_PUBLISHER_ID = publisherId;
	}

	/**
	 * Sets the default ad to the specified drawable id
	 * @param drawableId the drawable to set to default ad
	 */
	public void setDefaultAd(int drawableId) {
		mDrawableId = drawableId;
		setDefaultAd(drawableId, "market://details?id=com.example.toolboxpro");
	}
	
	/**
	 * Sets the default ad to the specified drawable id
	 * @param drawableId the drawable to set to default ad
	 * @param url the url to open when ad is clicked
	 */
	public void setDefaultAd(int drawableId, final String url) {
		ImageView image = new ImageView(mActivity);
		image.setImageResource(drawableId);
		setDefaultAd(image, url);
	}
	
	/**
	 * Sets the default ad to the specified bitmap
	 * @param bitmap the bitmap to set to default ad
	 * @param url the url to open when ad is clicked
	 */
	public void setDefaultAd(Bitmap bitmap, final String url) {
		ImageView image = new ImageView(mActivity);
		image.setImageBitmap(bitmap);
		setDefaultAd(image, url);
	}
	
	/**
	 * Sets the default ad to the specified drawable
	 * @param drawable the drawable to set to default ad
	 * @param url the url to open when ad is clicked
	 */
	public void setDefaultAd(Drawable drawable, final String url) {
		ImageView image = new ImageView(mActivity);
		image.setImageDrawable(drawable);
		setDefaultAd(image, url);
	}
	
	/**
	 * Sets the default ad to the specified image view
	 * @param imageView the image view to set to default ad
	 * @param url the url to open when ad is clicked
	 */
	public void setDefaultAd(ImageView imageView, final String url) {
		Log.i(TAG, "setDefaultAd");
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Each call adds another child view. Earlier ads in mAdView are not removed.
		mAdView.addView(imageView, lp);
		setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// A URL that no app can handle is logged and ignored, not thrown.
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "Failed loading ad", ex);
				}
			}
		});

        if (mOnAdLoadedListener != null) mOnAdLoadedListener.OnAdLoaded();
	}
	
	/**
	 * Sets the default ad to the url's bitmap and scales it
	 * @param url the image's url to set the default ad to
	 * @param clickUrl the url to open when clicked
	 */
	public void setDefaultAd(final String url, final String clickUrl) {
		// Fetches the image on its own thread, then scales and sets it on the Ad's thread. An
		// image that could not be fetched sets nothing.
		new Thread() {
			public void run() {
				final Bitmap b = AdHelper.getImageBitmap(url);
				mHandler.post(new Runnable() {
					public void run() {
						if (b == null) return;
						float scale = mActivity.getResources().getDisplayMetrics().density;
						// Scales a 480x80 dp banner to pixels, rounding to the nearest pixel. At density
						// 1.5 this gives 720x120.
						int scaledWidth = (int) (480 * scale + 0.5f);
						int scaledHeight = (int) (80 * scale + 0.5f);
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, false);
						setDefaultAd(scaledBitmap, clickUrl);
					}
				});
			}
		}.start();
	}
	
	public void setOnAdLoadedListener(OnAdLoadedListener onAdLoadedListener) {
		mOnAdLoadedListener = onAdLoadedListener;
	}

	public void setVisibility(int visibility) {
		// Sets visibility only when it changes.
		if (mAdView.getVisibility() != visibility) mAdView.setVisibility(visibility);
	}

	/**
	 * Show's a one time popup ad
	 * @param title the title of the ad
	 * @param message the message of the ad
	 * @param positive the text for the positive button
	 * @param negative the text for the negative button
	 * @param url the url to open when positive or negative is clicked
	 * @param whichBtn the button to open url
	 */
    public void showPopupAd(String title, String message, final String positive, final String negative, final String url, final int whichBtn) {
        new AlertDialog.Builder(mActivity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // whichBtn picks which button opens the URL: 0 for positive, 1 for negative. Any
                // other value makes both buttons only dismiss the dialog.
                if (whichBtn == 0) {
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, "Failed loading ad", ex);
                    }
                }
            }
        })
        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (whichBtn == 1) {
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, "Failed loading ad", ex);
                    }
                }
            }
        })
        .show();
    }

    /**
     * Updates the uses of the app for ads purposes
     */
    public void updateUses() {
        Editor edit = mPrefs.edit();
        // Counts from 0, so the first construction stores 1.
        int uses = mPrefs.getInt(KEY_APP_USES, 0);
        uses++;
        edit.putInt(KEY_APP_USES, uses);
        edit.commit();
    }

}
