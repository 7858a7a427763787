/*
 * Two static helpers for ad code: one tests whether the AdMob view class can be found through the
 * context's class loader, the other downloads an image over HTTP and decodes it into a Bitmap,
 * logging and returning null on any failure and always disconnecting.
 */
package com.valdaza.adhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdHelper {

	private static final String TAG = "AdHelper";

	/**
	 * True when the AdMob library is on the class path.
	 */
	public static boolean isAdmobAvailable(Context context) {
		try {
			// The false argument stops the class from being initialized, so only its presence is
			// tested.
			Class.forName("com.google.ads.AdView", false, context.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Downloads the image; null when it cannot be had.
	 */
	public static Bitmap getImageBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "Failed loading " + url, e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
