/*
 * Fetches store details over HTTP and turns the JSON bodies into maps whose value types MarketInfo
 * expects. Each public call builds a path, get prefixes it with the configured address and reads
 * the body, and toMap converts each JSON object. Every failure, from a missing address to bad
 * JSON, is logged and ends as null, so callers only need to test for null.
 */
package com.valdaza.apps.app.manager.utils;

import android.util.Log;

import com.valdaza.apps.app.manager.types.MarketInfo;
import com.valdaza.download.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Client of the app-details API: store details of a package, and a search by name. The API's
 * address is the system property app.details.api; without it every call gives null.
 */
public class AppAwareApi {

	private static final String TAG = "AppAwareApi";
	public static final String PROPERTY_BASE_URL = "app.details.api";

	public static HashMap<String, Object> getPackageDetails(String packageName) {
		try {
			// The package name is URL-encoded so that characters such as spaces or ampersands
			// cannot break the query string.
			String json = get("/details?package=" + URLEncoder.encode(packageName, "UTF-8"));
			return json == null ? null : toMap(new JSONObject(json));
		} catch (Exception e) {
			Log.e(TAG, "Failed getting the details of " + packageName, e);
			return null;
		}
	}

	public static List<HashMap<String, Object>> searchApps(String query) {
		try {
			String json = get("/search?q=" + URLEncoder.encode(query, "UTF-8"));
			if (json == null) return null;
			// The search body must be a JSON array of objects. A single object throws here, and
			// the method then gives null.
			JSONArray array = new JSONArray(json);
			List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				results.add(toMap(array.getJSONObject(i)));
			}
			return results;
		} catch (Exception e) {
			Log.e(TAG, "Failed searching for " + query, e);
			return null;
		}
	}

	public static List<MarketInfo> convertQueryResultsToMarketInfoList(List<HashMap<String, Object>> results) {
		// A null list from a failed search passes through as null, not as an empty list.
		if (results == null) return null;
		List<MarketInfo> list = new ArrayList<MarketInfo>();
		for (HashMap<String, Object> map : results) {
			list.add(new MarketInfo(map));
		}
		return list;
	}

	/** The record with the value types MarketInfo reads. */
	private static HashMap<String, Object> toMap(JSONObject json) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys whose value is JSON null are left out, so readers see them as absent rather
			// than as the string "null". For example, {"version_code": 12, "rating": 4.5, "size":
			// 2048} becomes Integer 12, Float 4.5f and Long 2048. permissions and screenshots
			// become String arrays, and any other key becomes a String.
			if (json.isNull(key)) continue;
			if (key.equals("version_code") || key.equals("number_ratings")) {
				map.put(key, Integer.valueOf(json.getInt(key)));
			} else if (key.equals("rating")) {
				map.put(key, Float.valueOf((float) json.getDouble(key)));
			} else if (key.equals("size")) {
				map.put(key, Long.valueOf(json.getLong(key)));
			} else if (key.equals("permissions") || key.equals("screenshots")) {
				JSONArray array = json.getJSONArray(key);
				String[] values = new String[array.length()];
				for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
				map.put(key, values);
			} else {
				map.put(key, json.getString(key));
			}
		}
		return map;
	}

	/** The body at the API's path; null without an address or when nothing can be read. */
	private static String get(String path) {
		String base = System.getProperty(PROPERTY_BASE_URL);
		if (base == null) return null;
		String body = NetworkUtil.readFromUrl(base + path);
		return body.isEmpty() ? null : body;
	}
}
