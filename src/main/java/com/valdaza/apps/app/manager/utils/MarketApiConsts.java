/*
 * Holds shared constants in three nested classes: action names under the
 * com.valdaza.apps.google.play.api prefix, keys for values attached to those actions, and numeric
 * request codes. There is no logic here, and a sender and a receiver match only when both use
 * these exact values.
 */
package com.valdaza.apps.app.manager.utils;

public class MarketApiConsts {
	/**
	 * Each action string is the fixed prefix followed by an upper-case suffix; the suffix for
	 * ACTION_MARKET_QUERY is QUERY_MARKET, so the constant name and its text differ.
	 */
	public static final class MarketApiActions {
		public static final String ACTION_FINISHED = "com.valdaza.apps.google.play.api.ACTION_FINISHED";
		public static final String ACTION_GET_APP_ICON = "com.valdaza.apps.google.play.api.ACTION_GET_APP_ICON";
		public static final String ACTION_GET_COMMENTS = "com.valdaza.apps.google.play.api.ACTION_GET_COMMENTS";
		public static final String ACTION_GET_SCREENSHOT = "com.valdaza.apps.google.play.api.ACTION_GET_SCREENSHOT";
		public static final String ACTION_MARKET_QUERY = "com.valdaza.apps.google.play.api.ACTION_QUERY_MARKET";
		public static final String ACTION_QUERY_PACKAGE = "com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE";
		public static final String ACTION_RESPONSE_FAILED = "com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED";
		public static final String ACTION_SEND_RESPONSE = "com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE";
	}

	/**
	 * The keys are short lower-case strings, and only the string value matters to a lookup, not
	 * the constant name.
	 */
	public final static class MarketApiExtras {
		public final static String APP_ICON = "appicon";
		public final static String COMMENTS_AUTHOR_ARRAY = "comments_author_array";
		public final static String COMMENTS_RATING_ARRAY = "comments_rating_array";
		public final static String COMMENTS_TEXT_ARRAY = "comments_text_array";
		public final static String COMMENTS_TIME_ARRAY = "comments_time_array";
		public final static String COMMENTS_USERID_ARRAY = "comments_userid_array";
		public final static String ENTRIES_COUNT = "entries_count";
		public final static String EXTRA_APPS_RESPONSE = "apps_response";
		public final static String EXTRA_APP_ID = "appid";
		public final static String EXTRA_CATEGORY = "category";
		public final static String EXTRA_CREATOR = "creator";
		public final static String EXTRA_CREATOR_ID = "creator_id";
		public final static String EXTRA_CURRENCY = "currency";
		public final static String EXTRA_DESCRIPTION = "description";
		public final static String EXTRA_DOWNLOAD_COUNT = "download_count";
		public final static String EXTRA_DOWNLOAD_TEXT = "download_text";
		public final static String EXTRA_EMAIL = "email";
		public final static String EXTRA_HIDE_PBAR = "hide_progressbar";
		public final static String EXTRA_ID = "id";
		public final static String EXTRA_INSTALL_SIZE = "install_size";
		/**
		 * EXTRA_PACKAGES_TO_QUERY and EXTRA_PACKAGES share the value "packages", so in one set of
		 * extras they name the same entry and writing one replaces the other.
		 */
		public final static String EXTRA_PACKAGES_TO_QUERY = "packages";
		public final static String EXTRA_PACKAGE_TO_QUERY = "package";
		public final static String EXTRA_PACKAGE_NAME = "package_name";
		public final static String EXTRA_PACKAGES = "packages";
		public final static String EXTRA_PERMISSIONS = "permissions";
		public final static String EXTRA_PRICE = "price";
		public final static String EXTRA_PROMO_VIDEO = "promo_video";
		public final static String EXTRA_QUERY = "query";
		public final static String EXTRA_RATINGS_COUNT = "ratings_count";
		public final static String EXTRA_RATING = "rating";
		public final static String EXTRA_RECENT_CHANGES = "recent_changes";
		public final static String EXTRA_REQUEST_CODE = "request_code";
		public final static String EXTRA_REQUEST_FAILED = "request_failed";
		public final static String EXTRA_SCREENSHOT_BYTEARRAY = "screenshot";
		public final static String EXTRA_SCREENSHOT_COUNT = "screenshot_count";
		public final static String EXTRA_SCREENSHOT_NUMBER = "screenshot_number";
		public final static String EXTRA_SENDER_ID = "sender_id";
		public final static String EXTRA_SEND_SINGLE_RESPONSES = "send_single_responses";
		public final static String EXTRA_TITLE = "title";
		public final static String EXTRA_TYPE = "app_type";
		public final static String EXTRA_VERSION = "version";
		public final static String EXTRA_VERSION_CODE = "version_code";
		public final static String EXTRA_WEBSITE = "website";
		public final static String START_INDEX = "start_index";
	}

	/**
	 * The codes are distinct values from 1 to 7, declared out of numeric order, so a new code
	 * needs a value not already used here.
	 */
	public static final class MarketApiRequestCodes {
		public static final int REQUEST_ACCOUNT_ACCESS = 3;
		public static final int REQUEST_COMMENTS = 5;
		public static final int REQUEST_SCREENSHOT = 4;
		public static final int REQUEST_MULTI_PACKAGE_SEARCH = 2;
		public static final int REQUEST_SINGLE_PACKAGE_SEARCH = 1;
		/**
		 * REQUEST_APPICON matches ACTION_GET_APP_ICON and the APP_ICON key by name only; nothing
		 * in these classes ties the three together.
		 */
		public static final int REQUEST_APPICON = 6;
		public static final int REQUEST_MARKET_QUERY = 7;
	}
}
