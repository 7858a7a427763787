/*
 * Keeps app icons as bitmaps in one frequency-limited memory cache keyed by an icon id, behind a
 * lazily created singleton. Drawables are turned into bitmaps on put, and each get wraps the
 * bitmap in a new BitmapDrawable.
 */
package com.valdaza.apps.app.manager.appicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valdaza.apps.app.manager.cache.MemoryCacheAware;
import com.valdaza.apps.app.manager.cache.impl.UsingFreqLimitedMemoryCache;

public class AppIconCache {

	private static volatile AppIconCache instance;
	/**
	 * 2 MiB: 1024 * 1024 * 2 = 2,097,152 bytes.
	 */
	public static final int DEFAULT_MEMORY_CACHE_SIZE = 1024 * 1024 * 2;
	private static MemoryCacheAware<String, Bitmap> sMemoryCache;
	public static AppIconCache sAppIconCache = getInstance();
	
	public AppIconCache() {
		this(DEFAULT_MEMORY_CACHE_SIZE);
	}
	
	public AppIconCache(int memoryCacheSizeInBytes) {
		// Assigns the static cache shared by every instance, so each construction replaces it and
		// entries put earlier are no longer reached.
		sMemoryCache = new UsingFreqLimitedMemoryCache(
				memoryCacheSizeInBytes);
	}
	
	public static AppIconCache getInstance() {
		if (instance == null) {
			synchronized (AppIconCache.class) {
				if (instance == null) {
					instance = new AppIconCache();
				}
			}
		}
		return instance;
	}

	public Bitmap get(String iconId) {
		return sMemoryCache.get(iconId);
	}

	public Drawable get(Context context, String iconId) {
		return get(context.getResources(), iconId);
	}

	public Drawable get(Resources res, String iconId) {
		Bitmap icon = get(iconId);
		// A fresh BitmapDrawable is made on each call; a miss yields null.
		return icon == null ? null : new BitmapDrawable(res, icon);
	}

	public void put(String iconId, Bitmap bmp) {
		sMemoryCache.put(iconId, bmp);
	}

	public void put(String iconId, Drawable drawable) {
		Bitmap bmp = AppIcon.drawableToBitmap(drawable);
		if (bmp != null) {
			put(iconId, bmp);
		}
	}
	
}
