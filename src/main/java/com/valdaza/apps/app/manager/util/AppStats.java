/*
 * Gathers storage sizes for one installed package and reports them through a PackageStatsListener,
 * on the thread that owns the shared static Handler. loadStats first asks the platform through the
 * reflective getPackageSizeInfo call. If that call cannot start, or it reports failure or a zero
 * code size, loadPackageStats measures the APK, dex, data, cache and external directories itself
 * on a worker thread. Both paths hand back a PackageStats together with the stored
 * ApplicationInfo, which is null when the package name could not be resolved.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppStats {

  public interface PackageStatsListener {
    public void onComplete(ApplicationInfo info, PackageStats stats, boolean success);
  }
  private static final String TAG = "AppStats";

  public static long getApkSize(String apkDir) {
    return new File(apkDir).length();
  }

  public static long getCacheSize(Context context, String dataDir) {
    // The cache is measured as the cache subdirectory of dataDir, which is why loadPackageStats
    // subtracts it from the data size.
    String cacheDir = dataDir + "/cache";
    return AppUtils.getFileSizeWithRoot(context, cacheDir);
  }

  public static long getCacheSize(String dataDir) {
    String cacheDir = dataDir + "/cache";
    return AppUtils.getFileSizeWithRoot(cacheDir);
  }

  public static long getCodeSize(String sourceDir) {
    long size = 0;
    File dex = AppUtils.getDexFile(sourceDir);
    if (dex != null) {
      size = dex.length();
    }
    return size;
  }

  public static long getDataSize(Context context, String dataDir) {
    return AppUtils.getFileSizeWithRoot(context, dataDir);
  }

  public static long getDataSize(String dataDir) {
    return AppUtils.getFileSizeWithRoot(dataDir);
  }

  /**
   * Sums the lengths of the files that AppUtils.getFiles returns for the package's external cache
   * directory, and yields 0 when that directory does not exist.
   */
  public static long getExternalCacheSize(String packageName) {
    long size = 0;
    File cache = AppUtils.getExternalCacheDirectory(packageName);
    if (cache.exists()) {
      for (File f : AppUtils.getFiles(cache)) {
        size += f.length();
      }
    }
    return size;
  }

  public static long getExternalDataSize(String packageName) {
    long size = 0;
    File data = AppUtils.getExternalDataDirectory(packageName);
    if (data.exists()) {
      for (File f : AppUtils.getFiles(data)) {
        size += f.length();
      }
    }
    return size;
  }

  private ApplicationInfo mAppInfo;

  private Context mContext;

  private PackageManager mPackageManager;

  private String mPackageName;

  private PackageStatsListener mPackageStatsListener;

  /**
   * The Handler is static and built with the no-argument constructor, so it is bound to the Looper
   * of the thread that first initializes this class. Every listener callback is delivered on that
   * thread.
   */
  private static final Handler mHandler = new Handler();

  public AppStats(Context context, ApplicationInfo appInfo, PackageStatsListener listener) {
    mPackageManager = context.getPackageManager();
    mPackageName = appInfo.packageName;
    mPackageStatsListener = listener;
    mContext = context;
    mAppInfo = appInfo;
  }

  public AppStats(Context context, String packageName, PackageStatsListener listener) {
    mPackageManager = context.getPackageManager();
    mPackageStatsListener = listener;
    mPackageName = packageName;
    mContext = context;
    // When the package is unknown, mAppInfo stays null. getPackageSizeInfo then returns false, and
    // loadPackageStats reports success false with an unfilled PackageStats.
    try {
      mAppInfo = mPackageManager.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed getting appilcation info for " + packageName);
    }
  }

  /**
   * Returns true only if the reflective call was made without throwing. Any failure, including a
   * null mAppInfo, returns false so that loadStats falls back to direct measurement.
   */
  public boolean getPackageSizeInfo() {
    boolean started = false;
    if (mAppInfo == null) return started;
    try {
      // getPackageSizeInfo is a hidden PackageManager API, so it is called through reflection
      Method method = mPackageManager.getClass().getMethod("getPackageSizeInfo",
          new Class[] { String.class, IPackageStatsObserver.class });
      method.invoke(mPackageManager, new Object[] { mPackageName, new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded)
            throws RemoteException {
          mHandler.post(new Runnable() {
            public void run() {
              // A failed query or a code size of 0 is treated as unusable. The direct measurement
              // then delivers the result instead, so the listener is still called for this
              // request.
              if (succeeded && pStats.codeSize != 0) {
                if (mPackageStatsListener != null) {
                  mPackageStatsListener.onComplete(mAppInfo, pStats, succeeded);
                }
              } else {
                // fall back to measuring the files directly
                loadPackageStats();
              }
            }
          });
        }
      } });
      started = true;
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return started;
  }

  /**
   * Measures sizes on a background thread and posts the result to the handler. It measures only
   * when mAppInfo is resolved; otherwise it reports failure.
   */
  public void loadPackageStats() {
    new Thread() {
      @Override
      public void run() {
        Looper.prepare();
        final PackageStats pStats = new PackageStats(mPackageName);
        if (mAppInfo != null) {
          // Code size adds the APK file length to the dex length. Data excludes the cache because
          // the cache directory lies inside dataDir: a data directory of 50 holding a cache of 20
          // gives dataSize 30 and cacheSize 20.
          long code = getApkSize(mAppInfo.sourceDir) + getCodeSize(mAppInfo.sourceDir);
          long cache = getCacheSize(mContext, mAppInfo.dataDir);
          long data = getDataSize(mContext, mAppInfo.dataDir) - cache;

          pStats.codeSize = code;
          pStats.dataSize = data;
          pStats.cacheSize = cache;
          // External sizes are filled only on API level 11 and later; on older platforms those
          // fields keep their initial values.
          if (Build.VERSION.SDK_INT >= 11) {
            long externalCache = getExternalCacheSize(mAppInfo.packageName);
            long externalData = getExternalDataSize(mAppInfo.packageName);
            pStats.externalDataSize = externalData;
            pStats.externalCacheSize = externalCache;
          }
        }
        mHandler.post(new Runnable() {
          public void run() {
            if (mPackageStatsListener != null) {
              boolean success = false;
              // Success reflects only whether mAppInfo was resolved, not whether any individual
              // measurement found files.
              if (mAppInfo != null) success = true;
              mPackageStatsListener.onComplete(mAppInfo, pStats, success);
            }
          }
        });
      }
    }.start();
  }

  /**
   * Returns this so that construction and loading can be chained in one expression.
   */
  public AppStats loadStats() {
    if (!getPackageSizeInfo()) {
      loadPackageStats();
    }
    return this;
  }
}
