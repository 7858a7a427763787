/*
 * Fetches a JSON object from one fixed URL and copies each known key into a fresh AdInfo, leaving
 * the default in place for every key that is absent. Any failure during download or parsing is
 * logged and yields an all-default AdInfo instead.
 */
package com.valdaza.adhelper;

import android.util.Log;

import com.valdaza.download.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the remote ad settings, a JSON object keyed like the settings Ad saves.
 */
public class AdParser {

	private static final String TAG = "AdParser";

	private final String mUrl;

	public AdParser(String url) {
		mUrl = url;
	}

	/**
	 * The settings at the url; on any failure, the defaults.
	 */
	public AdInfo parseAdInfo() {
		AdInfo info = new AdInfo();
		try {
			JSONObject json = new JSONObject(NetworkUtil.readFromUrl(mUrl));
			// Each opt call takes the current default as its fallback, so a missing key leaves
			// that field unchanged.
			info.setEnableAds(json.optBoolean("enable_ads", info.isEnableAds()));
			info.setEnableAdMob(json.optBoolean("enable_admob", info.isEnableAdMob()));
			info.setAdmobMaxSdkInt(json.optInt("max_admob_sdk_version", info.getAdmobMaxSdkInt()));
			JSONArray versions = json.optJSONArray("admob_sdk_versions");
			if (versions != null) {
				int[] levels = new int[versions.length()];
				// getInt throws when an element is not a number, which aborts the whole parse and
				// falls back to defaults.
				for (int i = 0; i < levels.length; i++) levels[i] = versions.getInt(i);
				info.setAdmobSdkVersions(levels);
			}
			info.setAdmobPublisherId(json.optString("admob_publisher_id", info.getAdmobPublisherId()));
			info.setInappAd(json.optBoolean("inapp_ad", info.isInappAd()));
			info.setInappUrl(json.optString("inapp_url", info.getInappUrl()));
			info.setInappBannerUrl(json.optString("ad_banner", info.getInappBannerUrl()));
			info.setPopupAd(json.optBoolean("popup_ad", info.isPopupAd()));
			info.setPopupAdId(json.optInt("popup_ad_id", info.getPopupAdId()));
			info.setPopupTitle(json.optString("popup_title", info.getPopupTitle()));
			info.setPopupMessage(json.optString("popup_ad_message", info.getPopupMessage()));
			info.setPositiveButtonText(json.optString("popup_ad_positive_button_text", info.getPositiveButtonText()));
			info.setNegativeButtonText(json.optString("popup_ad_negative_button_text", info.getNegativeButtonText()));
			info.setWhichBtn(json.optInt("popup_which_btn", info.getWhichBtn()));
			info.setPopupUrl(json.optString("popup_ad_url", info.getPopupUrl()));
			// Assigned directly because AdInfo has no setter for this field.
			info.mPopupMinUses = json.optInt("popup_min_uses", info.getPopupMinUses());
		} catch (Exception e) {
			Log.e(TAG, "Failed reading the ad settings at " + mUrl, e);
			// A new object is returned rather than the partly filled one, so values read before
			// the failure are dropped.
			return new AdInfo();
		}
		return info;
	}
}
