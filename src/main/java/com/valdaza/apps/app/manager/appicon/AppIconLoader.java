/*
 * Loads application icons off the calling thread and hands them to listeners or ImageViews. Each
 * load call starts a new thread that runs loadIcon, which first checks the shared AppIconCache
 * under the package name, falls back to AppIcon.loadAppIcon and stores the result back. Callbacks
 * are posted through the loader's Handler, so they run on the thread whose Looper that Handler was
 * bound to, usually the one that built the loader. Each loadIcon call posts onStart and then
 * either onFailed or onFinished. The outer class wraps one IconLoader and adds helpers that also
 * store the icon on AppInfo or Task objects.
 */
package com.valdaza.apps.app.manager.appicon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.types.Task;

public class AppIconLoader {

	/**
	 * Shared by every IconLoader; it is set in the static block from the AppIconCache singleton.
	 */
	public static AppIconCache mAppIconCache;

	public static class IconLoader {

		private boolean mUseAppIconCache;
		/**
		 * All listener callbacks go through this handler; the worker threads never call listeners
		 * directly.
		 */
		private Handler mHandler;
		Drawable mDefaultIcon;
		PackageManager mPackageManager;
		private Resources res;
		/**
		 * Used by the load overloads that take no listener; it may be null, and then nothing is
		 * posted.
		 */
		private AppIconLoadListener mListener;

		public IconLoader(Context context) {
			this(context, new Handler());
		}

		/**
		 * The handler's thread is where callbacks, and so the ImageView updates below, will run.
		 */
		public IconLoader(Context context, Handler handler) {
			mDefaultIcon = context.getResources().getDrawable(
					R.drawable.sym_def_app_icon);
			mPackageManager = context.getPackageManager();
			mHandler = handler;
			mUseAppIconCache = true;
			this.res = context.getResources();
		}

		/**
		 * Runs on the worker thread, and posting moves the callback to the handler's thread, which
		 * matters because listeners here touch views. The runnable reads mDefaultIcon only when it
		 * runs, so a setDefaultAppIcon made in between changes what the listener receives.
		 */
		private void notifyFailed(final AppIconLoadListener listener,
				final ApplicationInfo info) {
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailed(info, mDefaultIcon);
					}
				});
			}
		}

		private void notifyFinished(final AppIconLoadListener listener,
				final ApplicationInfo info, final Drawable icon) {
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinished(info, icon);
					}
				});
			}
		}

		private void notifyStart(final AppIconLoadListener listener,
				final ApplicationInfo info) {
			if (listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onStart(info);
					}
				});
			}
		}

		public Drawable getDefaultIcon() {
			return mDefaultIcon;
		}

		public PackageManager getPackageManager() {
			return mPackageManager;
		}

		public void load(final ApplicationInfo info) {
			load(info, mListener);
		}

		public void load(final ApplicationInfo info,
				final AppIconLoadListener listener) {
			new Thread() {
				public void run() {
					// Prepares a Looper for the worker thread; loop() is never called, so nothing
					// posted to it runs, and results travel through mHandler instead.
					Looper.prepare();
					loadIcon(info, listener);
				}
			}.start();
		}

		public void load(String packageName) {
			load(packageName, mListener);
		}

		public void load(final String packageName,
				final AppIconLoadListener listener) {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					ApplicationInfo ai;
					try {
						ai = mPackageManager.getApplicationInfo(packageName, 0);
					} catch (PackageManager.NameNotFoundException e) {
						// This failure is posted through the handler like the other callbacks.
						notifyFailed(listener, null);
						return;
					}
					loadIcon(ai, listener);
				}
			}.start();
		}

		/**
		 * Frozen loads go through the grayscale variant of loadIcon.
		 */
		public void load(final boolean frozen, final ApplicationInfo info,
				final AppIconLoadListener listener) {
			new Thread() {
				public void run() {
					Looper.prepare();
					loadIcon(frozen, info, listener);
				}
			}.start();
		}

		/**
		 * Runs synchronously on the calling thread with no callbacks; it returns the default icon
		 * on failure.
		 */
		public Drawable loadIcon(ApplicationInfo info) {
			return loadIcon(info, null);
		}

		public Drawable loadIcon(ApplicationInfo info,
				AppIconLoadListener listener) {

			// Posted before the null check, so a null info still yields onStart followed by
			// onFailed.
			notifyStart(listener, info);

			Drawable icon = null;
			if (info == null) {
				notifyFailed(listener, info);
				return mDefaultIcon;
			}
			// With the cache off, every call reloads through the PackageManager and nothing is
			// stored.
			if (mUseAppIconCache) {
				icon = mAppIconCache.get(res, info.packageName);
			}

			if (icon == null) {
				icon = AppIcon.loadAppIcon(res, mPackageManager, info);
				if (icon == null) {
					notifyFailed(listener, info);
					return mDefaultIcon;
				}
				if (mUseAppIconCache) {
					// Stored as a bitmap, so a later hit comes back as a new BitmapDrawable.
					mAppIconCache.put(info.packageName, icon);
				}
			}

			notifyFinished(listener, info, icon);

			return icon;
		}

		public Drawable loadIcon(boolean frozen, ApplicationInfo info,
				AppIconLoadListener listener) {

			notifyStart(listener, info);

			Drawable icon = null;
			if (info == null) {
				notifyFailed(listener, info);
				return mDefaultIcon;
			}

			// A package p is cached as p in normal mode and as "p::frozen" in frozen mode, so the
			// colour and grayscale icons of one app are kept under separate keys.
			String packageName = info.packageName;
			if (frozen) {
				packageName += "::frozen";
			}

			if (mUseAppIconCache) {
				icon = mAppIconCache.get(res, packageName);
			}

			if (icon == null) {
				try {
					icon = AppIcon.loadAppIcon(res, mPackageManager, info);
					if (frozen) {
						// Converts the icon to a bitmap, grays it and wraps it back in a drawable
						// using the same Resources.
						icon = new BitmapDrawable(res,
								AppIcon.toGrayscale(AppIcon.drawableToBitmap(icon)));
					}
				} catch (OutOfMemoryError e) {
					// ignored; whatever was loaded so far is used
				} catch (Exception e) {
					// ignored; whatever was loaded so far is used
				}
				// If the grayscale step threw after the icon loaded, icon still holds the colour
				// icon, and that is what gets cached under the frozen key.
				if (icon == null) {
					notifyFailed(listener, info);
					return mDefaultIcon;
				}
				if (mUseAppIconCache) {
					mAppIconCache.put(packageName, icon);
				}
			}
			notifyFinished(listener, info, icon);
			return icon;
		}

		/**
		 * Each setter returns this so calls can be chained.
		 */
		public IconLoader setAppIconLoadListener(AppIconLoadListener listener) {
			this.mListener = listener;
			return this;
		}

		public IconLoader setDefaultAppIcon(Drawable defaultIcon) {
			this.mDefaultIcon = defaultIcon;
			return this;
		}

		public IconLoader setUseAppIconCache(boolean use) {
			this.mUseAppIconCache = use;
			return this;
		}

	}

	public static interface AppIconLoadListener {
		public void onStart(ApplicationInfo info);

		public void onFailed(ApplicationInfo info, Drawable defaultAppIcon);

		public void onFinished(ApplicationInfo info, Drawable appIcon);
	}

	static {
		// Runs when AppIconLoader is first initialised, creating the AppIconCache singleton if
		// needed.
		mAppIconCache = AppIconCache.getInstance();
	}

	/**
	 * Each static helper builds a new AppIconLoader, so it must be called on a thread with a
	 * Looper, and callbacks come back to that thread.
	 */
	public static void loadAppIcon(final Context context,
			final AppIconLoadListener listener, final ApplicationInfo info) {
		new AppIconLoader(context).loadAppIcon(listener, info);
	}

	public static void setAppIconImageView(final Context context,
			final ImageView imageView, AppIconLoadListener listener,
			ApplicationInfo info) {
		new AppIconLoader(context).setAppIconImageView(imageView, info);
	}

	public IconLoader mIconLoader;

	public AppIconLoader(final Context context) {
		// new Handler() binds to the calling thread's Looper and throws on a thread without one.
		this.mIconLoader = new IconLoader(context, new Handler());
	}

	public Drawable getDefaultAppIcon() {
		return mIconLoader.getDefaultIcon();
	}

	public PackageManager getPackageManager() {
		return mIconLoader.getPackageManager();
	}

	public void loadAppIcon(ApplicationInfo info) {
		mIconLoader.load(info);
	}

	public void loadAppIcon(AppIconLoadListener listener, ApplicationInfo info) {
		mIconLoader.load(info, listener);
	}

	public void loadAppIcon(AppIconLoadListener listener, String packageName) {
		mIconLoader.load(packageName, listener);
	}

	public void loadAppIcon(String packageName) {
		mIconLoader.load(packageName);
	}
	
	public void setAppIconImageView(final ImageView imageView,
			ApplicationInfo info) {
		mIconLoader.load(info, new AppIconLoadListener() {

			@Override
			public void onFailed(ApplicationInfo info, Drawable defaultAppIcon) {
				imageView.setImageDrawable(defaultAppIcon);
			}

			@Override
			public void onFinished(ApplicationInfo info, Drawable appIcon) {
				imageView.setImageDrawable(appIcon);
			}

			@Override
			public void onStart(ApplicationInfo info) {

			}
		});
	}

	public void setAppIconImageView(final ImageView imageView,
			String packageName) {
		mIconLoader.load(packageName, new AppIconLoadListener() {

			@Override
			public void onFailed(ApplicationInfo info, Drawable defaultAppIcon) {
				imageView.setImageDrawable(defaultAppIcon);
			}

			@Override
			public void onFinished(ApplicationInfo info, Drawable appIcon) {
				imageView.setImageDrawable(appIcon);
			}

			@Override
			public void onStart(ApplicationInfo info) {

			}
		});
	}

	public void setAppIconImageView(final ImageView imageView,
			final AppInfo appInfo) {

		// An icon the AppInfo already holds is shown at once. Otherwise the loaded icon, or the
		// default on failure, is stored back so the next bind skips loading.
		Drawable icon = appInfo.getAppIcon();
		if (icon != null) {
			imageView.setImageDrawable(icon);
		} else {
			mIconLoader.load(appInfo.applicationInfo,
					new AppIconLoadListener() {

						@Override
						public void onFailed(ApplicationInfo info,
								Drawable defaultAppIcon) {
							appInfo.setAppIcon(defaultAppIcon);
							imageView.setImageDrawable(defaultAppIcon);
						}

						@Override
						public void onFinished(ApplicationInfo info,
								Drawable appIcon) {
							appInfo.setAppIcon(appIcon);
							imageView.setImageDrawable(appIcon);
						}

						@Override
						public void onStart(ApplicationInfo info) {

						}
					});
		}
	}

	public void setAppIconImageView(final boolean frozen,
			final ImageView imageView, final AppInfo appInfo) {
		// A cached frozen icon is used only in frozen mode. A freshly loaded icon is stored as the
		// frozen icon in frozen mode and as the app icon otherwise.
		Drawable icon = frozen ? appInfo.getFrozenIcon() : appInfo.getAppIcon();
		if (icon != null) {
			imageView.setImageDrawable(icon);
		} else {
			mIconLoader.load(frozen, appInfo.applicationInfo,
					new AppIconLoadListener() {

						@Override
						public void onFailed(ApplicationInfo info,
								Drawable defaultAppIcon) {
							appInfo.setAppIcon(defaultAppIcon);
							imageView.setImageDrawable(defaultAppIcon);
						}

						@Override
						public void onFinished(ApplicationInfo info,
								Drawable appIcon) {
							if (frozen) appInfo.setFrozenIcon(appIcon);
							else appInfo.setAppIcon(appIcon);
							imageView.setImageDrawable(appIcon);
						}

						@Override
						public void onStart(ApplicationInfo info) {

						}
					});
		}
	}

	public void setAppIconLoadListener(AppIconLoadListener listener) {
		mIconLoader.setAppIconLoadListener(listener);
	}

	public void setDefaultIcon(Drawable defaultAppIcon) {
		mIconLoader.setDefaultAppIcon(defaultAppIcon);
	}

	public void setTaskIconImageView(final ImageView imageView, final Task task) {
		Drawable icon = task.getIcon();
		if (icon != null) {
			imageView.setImageDrawable(icon);
		} else {
			// A task with no PackageInfo gets the default icon synchronously, with no thread or
			// listener.
			PackageInfo pkgInfo = task.getPackageInfo(getPackageManager());
			if (pkgInfo == null) {
				task.setIcon(mIconLoader.getDefaultIcon());
				imageView.setImageDrawable(task.getIcon());
				return;
			}
			mIconLoader.load(pkgInfo.applicationInfo,
					new AppIconLoadListener() {
						@Override
						public void onFailed(ApplicationInfo info,
								Drawable defaultAppIcon) {
							task.setIcon(defaultAppIcon);
							imageView.setImageDrawable(defaultAppIcon);
						}

						@Override
						public void onFinished(ApplicationInfo info,
								Drawable appIcon) {
							// Stored on the task so that later binds take the early path at the
							// top.
							task.setIcon(appIcon);
							imageView.setImageDrawable(appIcon);
						}

						@Override
						public void onStart(ApplicationInfo info) {

						}
					});
		}
	}

	public void setUseAppIconCache(boolean use) {
		mIconLoader.setUseAppIconCache(use);
	}
}
