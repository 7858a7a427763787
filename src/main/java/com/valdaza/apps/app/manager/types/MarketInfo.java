/*
 * Holds the store details of one app, filled from one of three sources: a Bundle, an Intent's
 * extras, or a loosely typed HashMap whose keys and value types differ from the Bundle's. The
 * Intent constructor only passes its extras on to the Bundle constructor. The map constructor
 * reads each field on its own, so one bad entry does not stop the rest. Both the Bundle and map
 * constructors turn a null or empty price into "Free". The nested MarketComments keeps user
 * reviews as parallel lists that can be built from arrays or Intent extras and then extended with
 * more batches.
 */
package com.valdaza.apps.app.manager.types;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MarketInfo {

	public String packageName;
	public String appTitle;
	public String appId;
	public String type;
	public String creator;
	public String creatorId;
	public String category;
	public String price;
	public String currency;
	public String description;
	public String senderId;
	public String downloadText;
	public int downloadCount;
	public String version;
	public String[] permissions;
	/**
	 * Rating is kept as text; the map constructor converts a Float to produce it.
	 */
	public String rating;
	public int versionCode;
	public int ratingCount;
	public long installSize;
	public String promoVideo;
	public String iconUrl;
	public String largeIconUrl;
	public String developerEmail;
	public String developerWebsite;
	/**
	 * No constructor here sets this field, so it stays null unless assigned after construction.
	 */
	public MarketComments marketComments;
	public String[] screenshotUrls;
	/**
	 * Only the map constructor fills this, with the same array reference as screenshotUrls.
	 */
	public String[] thumnailUrls;
	public int screenshotCount;
	public String recentChanges;
	
	/**
	 * Five lists read by index: entry i of each list comes from element i of its source array,
	 * taken in the same order.
	 */
	public static class MarketComments {
		public List<String> authors;
		public List<String> comments;
		public List<String> ids;
		public List<Long> times;
		public List<Integer> ratings;
		
		public MarketComments(String[] author, String[] comment, long[] time,
				int[] rating, String[] id) {
			authors = new ArrayList<String>();
			comments = new ArrayList<String>();
			ids = new ArrayList<String>();
			times = new ArrayList<Long>();
			ratings = new ArrayList<Integer>();
			// All or nothing: if any one array is null, nothing is added and the lists stay empty
			// rather than null, so callers can iterate without null checks.
			if (author == null || comment == null || time == null
					|| id == null || rating == null) {
				return;
			}
			authors.addAll(Arrays.asList(author));
			comments.addAll(Arrays.asList(comment));
			ids.addAll(Arrays.asList(id));
			// A primitive long[] cannot be boxed through Arrays.asList (it would yield one List
			// element holding the whole array), so each value is boxed in a loop.
			for (long t : time) {
				times.add(t);
			}
			for (int i : rating) {
				ratings.add(i);
			}
		}

		/**
		 * Reads the same five arrays as the array constructor, from the "comments_*" extras of the
		 * Intent.
		 */
		public MarketComments(Intent data) {
			String[] commentsTextArray = data.getStringArrayExtra("comments_text_array");
			int[] commentsRatingArray = data.getIntArrayExtra("comments_rating_array");
			String[] commentsAuthorArray = data.getStringArrayExtra("comments_author_array");
			long[] commentsTimeArray = data.getLongArrayExtra("comments_time_array");
			String[] commentusUserIdArray = data.getStringArrayExtra("comments_userid_array");
			authors = new ArrayList<String>();
			comments = new ArrayList<String>();
			ids = new ArrayList<String>();
			times = new ArrayList<Long>();
			ratings = new ArrayList<Integer>();
			if (commentsAuthorArray == null || commentsTextArray == null
					|| commentsTimeArray == null || commentusUserIdArray == null
					|| commentsRatingArray == null) {
				return;
			}
			authors.addAll(Arrays.asList(commentsAuthorArray));
			comments.addAll(Arrays.asList(commentsTextArray));
			ids.addAll(Arrays.asList(commentusUserIdArray));
			for (long t : commentsTimeArray) {
				times.add(t);
			}
			for (int i : commentsRatingArray) {
				ratings.add(i);
			}
		}

		/**
		 * Appends a further batch to the existing lists, using the same keys and the same
		 * all-or-nothing null rule as the Intent constructor. A call where any extra is missing
		 * adds nothing.
		 */
		public void addComments(Intent data) {
			String[] commentsTextArray = data.getStringArrayExtra("comments_text_array");
			int[] commentsRatingArray = data.getIntArrayExtra("comments_rating_array");
			String[] commentsAuthorArray = data.getStringArrayExtra("comments_author_array");
			long[] commentsTimeArray = data.getLongArrayExtra("comments_time_array");
			String[] commentusUserIdArray = data.getStringArrayExtra("comments_userid_array");
			if (commentsAuthorArray == null || commentsTextArray == null
					|| commentsTimeArray == null || commentusUserIdArray == null
					|| commentsRatingArray == null) {
				return;
			}
			authors.addAll(Arrays.asList(commentsAuthorArray));
			comments.addAll(Arrays.asList(commentsTextArray));
			ids.addAll(Arrays.asList(commentusUserIdArray));
			for (long t : commentsTimeArray) {
				times.add(t);
			}
			for (int i : commentsRatingArray) {
				ratings.add(i);
			}
		}

	}

	/**
	 * Keys missing from the Bundle give null for strings and arrays and 0 for ints and longs. The
	 * icon URLs, screenshot and thumbnail arrays, and comments are never read here, so they stay
	 * null.
	 */
	public MarketInfo(Bundle bundle) {
		this.packageName = bundle.getString("package_name");
		this.appTitle = bundle.getString("title");
		this.appId = bundle.getString("id");
		this.category = bundle.getString("category");
		this.type = bundle.getString("app_type");
		this.creator = bundle.getString("creator");
		this.creatorId = bundle.getString("creator_id");
		this.version = bundle.getString("version");
		this.versionCode = bundle.getInt("version_code");
		this.rating = bundle.getString("rating");
		this.ratingCount = bundle.getInt("ratings_count");
		this.description = bundle.getString("description");
		this.price = bundle.getString("price");
		this.currency = bundle.getString("currency");
		this.developerEmail = bundle.getString("email");
		this.developerWebsite = bundle.getString("website");
		this.downloadCount = bundle.getInt("download_count");
		this.downloadText = bundle.getString("download_text");
		this.installSize = bundle.getLong("install_size");
		this.permissions = bundle.getStringArray("permissions");
		this.promoVideo = bundle.getString("promo_video");
		this.recentChanges = bundle.getString("recent_changes");
		this.screenshotCount = bundle.getInt("screenshot_count");
		this.senderId = bundle.getString("sender_id");
		// Example: a Bundle with no "price" key, or with "", ends with price "Free". A currency
		// that is missing or empty becomes "USD".
		if (this.price == null || price.equals("")) {
			this.price = "Free";
		}
		if (this.currency == null || currency.equals("")) {
			this.currency = "USD";
		}
	}

	/**
	 * Uses the Intent's extras Bundle; an Intent without extras is read as an empty Bundle, so
	 * every field takes its default.
	 */
	public MarketInfo(Intent data) {
		this(data.getExtras() != null ? data.getExtras() : new Bundle());
	}

	@SuppressWarnings("unchecked")
	public MarketInfo(HashMap<String, Object> map) {
		try {
			this.packageName = (String) map.get("package_name");
		} catch (Exception ignored) {
		}
		try {
			this.appTitle = (String) map.get("name");
		} catch (Exception ignored) {
		}
		try {
			// appId and senderId are both taken from "package_name", and creator and creatorId
			// both from "developer".
			this.appId = (String) map.get("package_name");
		} catch (Exception ignored) {
		}
		try {
			this.category = (String) map.get("category");
		} catch (Exception ignored) {
		}
		try {
			this.creator = (String) map.get("developer");
		} catch (Exception ignored) {
		}
		try {
			this.creatorId = (String) map.get("developer");
		} catch (Exception ignored) {
		}
		try {
			this.version = (String) map.get("version");
		} catch (Exception ignored) {
		}
		try {
			// If "version_code" is absent, unboxing null throws, the exception is swallowed, and
			// versionCode stays 0.
			this.versionCode = (Integer) map.get("version_code");
		} catch (Exception ignored) {
		}
		try {
			// The stored value must be a Float; for example 4.5f becomes "4.5". Any other type
			// leaves rating null.
			this.rating = Float.toString((Float) map.get("rating"));
		} catch (Exception ignored) {
		}
		try {
			this.ratingCount = (Integer) map.get("number_ratings");
		} catch (Exception ignored) {
		}
		try {
			this.description = (String) map.get("description");
		} catch (Exception ignored) {
		}
		try {
			this.price = (String) map.get("price");
		} catch (Exception ignored) {
		}
		try {
			this.developerEmail = (String) map.get("developer_email");
		} catch (Exception ignored) {
		}
		try {
			this.developerWebsite = (String) map.get("developer_url");
		} catch (Exception ignored) {
		}
		try {
			this.downloadText = (String) map.get("downloads");
		} catch (Exception ignored) {
		}
		try {
			this.installSize = (Long) map.get("size");
		} catch (Exception ignored) {
		}
		try {
			this.permissions = (String[]) map.get("permissions");
		} catch (Exception ignored) {
		}
		try {
			this.promoVideo = (String) map.get("promo_video");
		} catch (Exception ignored) {
		}
		try {
			this.recentChanges = (String) map.get("what_is_new");
		} catch (Exception ignored) {
		}
		try {
			// The count comes from the array length, so a missing "screenshots" entry leaves it at
			// 0, while a present array of three URLs gives 3.
			this.screenshotCount = ((String[]) map.get("screenshots")).length;
		} catch (Exception ignored) {
		}
		try {
			this.screenshotUrls = (String[]) map.get("screenshots");
		} catch (Exception ignored) {
		}
		try {
			this.thumnailUrls = (String[]) map.get("screenshots");
		} catch (Exception ignored) {
		}
		try {
			this.senderId = (String) map.get("package_name");
		} catch (Exception ignored) {
		}
		try {
			this.iconUrl = (String) map.get("icon");
		} catch (Exception ignored) {
		}
		try {
			this.largeIconUrl = (String) map.get("icon_full");
		} catch (Exception ignored) {
		}
		// These are set whatever the map holds: type is always "App" and currency always "USD" for
		// map-built instances.
		this.type = "App";
		this.currency = "USD";
		if (this.price == null || price.equals("")) {
			this.price = "Free";
		}
	}
	
}
