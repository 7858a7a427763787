/*
 * Turns app icons into bitmaps. loadAppIcon loads an icon and hands it to resizeAppIcon, which
 * redraws it onto a square ARGB_8888 bitmap whose side is the platform's app icon dimension. The
 * other two helpers turn any drawable into a bitmap and make a desaturated copy. The class keeps
 * no state, and every method is static.
 */
package com.valdaza.apps.app.manager.appicon;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * App icons as bitmaps of the launcher's icon size.
 */
public final class AppIcon {

	private static final String TAG = "AppIcon";

	private AppIcon() {
	}

	/**
	 * The app's icon resized to the launcher's icon size, or null when it cannot be loaded.
	 */
	public static Drawable loadAppIcon(Resources res, PackageManager pm, ApplicationInfo info) {
		try {
			return resizeAppIcon(res, info.loadIcon(pm));
		} catch (Exception e) {
			Log.e(TAG, "Failed loading the icon of " + info.packageName, e);
			return null;
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Either
			// failure gives null, so callers must handle a missing icon.
			Log.e(TAG, "Failed loading the icon of " + info.packageName);
			return null;
		}
	}

	/**
	 * Draws the icon into a square bitmap of the launcher's icon size.
	 */
	public static Drawable resizeAppIcon(Resources res, Drawable icon) {
		// The dimension is in pixels for the current density, and the cast truncates it. The icon
		// is stretched to fill the square whatever its own aspect.
		int size = (int) res.getDimension(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, size, size);
		icon.draw(canvas);
		return new BitmapDrawable(res, bitmap);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) return null;
		// A BitmapDrawable hands back its own bitmap, not a copy.
		if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1, so the floor of 1 keeps the bitmap at
		// least 1x1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A grey copy of the bitmap.
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap grey = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance and keeps alpha, and the source bitmap is
		// left unchanged.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(grey).drawBitmap(bitmap, 0, 0, paint);
		return grey;
	}
}
