/*
 * Mutable holder for ad settings that starts with built-in defaults and is filled key by key by
 * AdParser. Ads, AdMob and the in-app banner start enabled, while the popup starts disabled. AdMob
 * eligibility is kept two ways, as a maximum SDK level and as a list of levels. Every instance
 * takes the list and the publisher id from the public static fields at the moment it is
 * constructed.
 */
package com.valdaza.adhelper;

/**
 * What to advertise and how: AdMob, the in-app banner and a one-time popup.
 */
public class AdInfo {

	/** The SDK levels the AdMob library runs on. */
	public static int[] VAL_ADMOB_SDK_VERSIONS = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	/**
	 * Read only when an instance is created, so changing it affects instances made afterwards, not
	 * existing ones.
	 */
	public static String VAL_ADMOB_PUBLISHER_ID = "";

	private boolean mEnableAds = true;
	private boolean mEnableAdMob = true;
	private int mAdmobMaxSdkInt = 10;
	/**
	 * Starts as the same array object as the static list, and the getter hands out that array
	 * itself, so writing into its elements changes the shared default.
	 */
	private int[] mAdmobSdkVersions = VAL_ADMOB_SDK_VERSIONS;
	private String mAdmobPublisherId = VAL_ADMOB_PUBLISHER_ID;
	private boolean mInappAd = true;
	private String mInappUrl = "market://details?id=com.example.toolboxpro";
	private String mInappBannerUrl = "";
	/**
	 * Defaults to false: there is no popup unless the remote settings turn it on.
	 */
	private boolean mPopupAd;
	private int mPopupAdId = 1;
	private String mPopupTitle = "";
	private String mPopupMessage = "";
	private String mPositiveButtonText = "";
	private String mNegativeButtonText = "";
	private int mWhichBtn;
	private String mPopupUrl = "";
	/**
	 * Package-private with no setter; AdParser assigns it directly, and it stays 0 by default.
	 */
	int mPopupMinUses;

	public boolean isEnableAds() { return mEnableAds; }
	public void setEnableAds(boolean enableAds) { mEnableAds = enableAds; }
	public boolean isEnableAdMob() { return mEnableAdMob; }
	public void setEnableAdMob(boolean enableAdMob) { mEnableAdMob = enableAdMob; }
	public int getAdmobMaxSdkInt() { return mAdmobMaxSdkInt; }
	public void setAdmobMaxSdkInt(int admobMaxSdkInt) { mAdmobMaxSdkInt = admobMaxSdkInt; }
	public int[] getAdmobSdkVersions() { return mAdmobSdkVersions; }
	public void setAdmobSdkVersions(int[] admobSdkVersions) { mAdmobSdkVersions = admobSdkVersions; }
	public String getAdmobPublisherId() { return mAdmobPublisherId; }
	public void setAdmobPublisherId(String admobPublisherId) { mAdmobPublisherId = admobPublisherId; }
	public boolean isInappAd() { return mInappAd; }
	public void setInappAd(boolean inappAd) { mInappAd = inappAd; }
	public String getInappUrl() { return mInappUrl; }
	public void setInappUrl(String inappUrl) { mInappUrl = inappUrl; }
	public String getInappBannerUrl() { return mInappBannerUrl; }
	/**
	 * Null is stored as an empty string here, whereas the other String setters keep whatever they
	 * are given.
	 */
	public void setInappBannerUrl(String inappBannerUrl) { mInappBannerUrl = inappBannerUrl == null ? "" : inappBannerUrl; }
	public boolean isPopupAd() { return mPopupAd; }
	public void setPopupAd(boolean popupAd) { mPopupAd = popupAd; }
	public int getPopupAdId() { return mPopupAdId; }
	public void setPopupAdId(int popupAdId) { mPopupAdId = popupAdId; }
	public String getPopupTitle() { return mPopupTitle; }
	public void setPopupTitle(String popupTitle) { mPopupTitle = popupTitle; }
	public String getPopupMessage() { return mPopupMessage; }
	public void setPopupMessage(String popupMessage) { mPopupMessage = popupMessage; }
	public String getPositiveButtonText() { return mPositiveButtonText; }
	public void setPositiveButtonText(String positiveButtonText) { mPositiveButtonText = positiveButtonText; }
	public String getNegativeButtonText() { return mNegativeButtonText; }
	public void setNegativeButtonText(String negativeButtonText) { mNegativeButtonText = negativeButtonText; }
	public int getWhichBtn() { return mWhichBtn; }
	public void setWhichBtn(int whichBtn) { mWhichBtn = whichBtn; }
	public String getPopupUrl() { return mPopupUrl; }
	public void setPopupUrl(String popupUrl) { mPopupUrl = popupUrl; }

	/** How often the app must have been started before the popup shows. */
	public int getPopupMinUses() { return mPopupMinUses; }
}
