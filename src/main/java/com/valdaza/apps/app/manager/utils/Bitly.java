package com.valdaza.apps.app.manager.utils;

import com.valdaza.download.util.NetworkUtil;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Client of the URL shortener, whose address is the system property url.shortener.api.
 */
public class Bitly {

	public static final String PROPERTY_BASE_URL = "url.shortener.api";

	public Bitly() {
	}

	/** The short form of the url; IOException when the shortener cannot be had. */
	public String getShortUrl(String longUrl) throws IOException {
		String base = System.getProperty(PROPERTY_BASE_URL);
		if (base == null) throw new IOException("no URL shortener is set");
		// The reply is trimmed so a trailing newline does not end up in the URL; an empty reply is
		// an error, not an empty result.
		String shortUrl = NetworkUtil.readFromUrl(base + "/shorten?longUrl=" + URLEncoder.encode(longUrl, "UTF-8")).trim();
		if (shortUrl.isEmpty()) throw new IOException("the shortener gave no short URL");
		return shortUrl;
	}
}
