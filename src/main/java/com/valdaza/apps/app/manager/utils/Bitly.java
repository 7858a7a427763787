package com.valdaza.apps.app.manager.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/shorten?longUrl="
				+ URLEncoder.encode(longUrl, "UTF-8")).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("the shortener answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
			in.close();
			return out.toString("UTF-8").trim();
		} finally {
			connection.disconnect();
		}
	}
}
