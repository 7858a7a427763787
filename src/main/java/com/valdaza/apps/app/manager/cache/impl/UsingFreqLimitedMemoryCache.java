package com.valdaza.apps.app.manager.cache.impl;

import android.graphics.Bitmap;

import com.valdaza.apps.app.manager.cache.MemoryCacheAware;

/**
 * The image loader's size-limited cache that drops the least used bitmaps first, seen through
 * the app manager's cache interface.
 */
public class UsingFreqLimitedMemoryCache extends
		com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache implements
		MemoryCacheAware<String, Bitmap> {

	/**
	 * All caching comes from the library class; this type only adds the app manager's interface.
	 */
	public UsingFreqLimitedMemoryCache(int sizeLimit) {
		super(sizeLimit);
	}
}
