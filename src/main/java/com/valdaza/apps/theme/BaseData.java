/*
 * Wraps a Context and a root ViewGroup so helper code outside an Activity can call Activity-style
 * methods such as findViewById, getResources, getString, and the menu or action bar lookups. Every
 * constructor ends in the (Context, ViewGroup) one, which takes the root from an Activity's
 * window, from a freshly inflated layout, or as given. Accessors test the wrapped Context's type
 * at call time and return null or false when it is not the needed Activity kind. Resource lookups
 * go through the application context, and the asset manager, package manager, activity manager and
 * files directory are fetched on first use and cached in fields.
 */
package com.valdaza.apps.theme;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

public class BaseData {

    private File mFilesDir;
    public Context mContext;
    protected ViewGroup mRootView;
    private AssetManager mAssetManager;
    private PackageManager mPackageManager;
    private ActivityManager mActivityManager;

    /**
     * Static, so every instance shares it; it is created during class initialization and bound to
     * the Looper of the thread that loads the class.
     */
    public static final Handler mHandler = new Handler();

    public BaseData(Activity activity) {
        // getRootView on the content frame climbs to the window's top-level view, so later
        // findViewById calls search the whole window, not just the content layout.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public BaseData(Context context, int layout_res) {
        // Inflated with no parent, so the view is attached nowhere until the caller adds
        // getRootView() to a hierarchy; the layout's root must be a ViewGroup for the cast.
        this(context, (ViewGroup) View.inflate(context, layout_res, null));
    }

    public BaseData(Context context, ViewGroup rootView) {
        this.mContext = context;
        this.mRootView = rootView;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public View findViewById(int id) {
        return getRootView().findViewById(id);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ActionBar getActionBar() {
        Activity activity = getActivity();
        // Returns null for a non-Activity context; the annotation only marks API 11 use and adds
        // no runtime version check.
        if (activity != null) return activity.getActionBar();
        return null;
    }

    public Activity getActivity() {
        if (mContext instanceof Activity) return (Activity) mContext;
        return null;
    }

    public ActivityManager getActivityManager() {
        // Cached after the first lookup; unlike the other managers it is fetched from the wrapped
        // context rather than through getApplicationContext.
        if (mActivityManager == null) mActivityManager =
                (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return mActivityManager;
    }

    public Context getApplicationContext() {
        Activity activity = getActivity();
        if (activity != null) return activity.getApplicationContext();
        // For a non-Activity context the wrapped context itself is returned, not its application
        // context.
        return mContext;
    }

    public AssetManager getAssets() {
        if (mAssetManager == null) mAssetManager = getApplicationContext().getAssets();
        return mAssetManager;
    }

    public Context getBaseContext() {
        Activity activity = getActivity();
        if (activity != null) return activity.getBaseContext();
        return mContext;
    }

    public int getColor(int id) {
        return getResources().getColor(id);
    }

    public Context getContext() {
        return mContext;
    }

    public Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public File getFilesDir() {
        if (mFilesDir == null) mFilesDir = getApplicationContext().getFilesDir();
        return mFilesDir;
    }

    public MenuInflater getMenuInflater() {
        Activity activity = getActivity();
        if (activity != null) return activity.getMenuInflater();
        return null;
    }

    public PackageManager getPackageManager() {
        if (mPackageManager == null) mPackageManager = getApplicationContext().getPackageManager();
        return mPackageManager;
    }

    public Resources getResources() {
        // Not cached, so each call asks the application context again.
        return getApplicationContext().getResources();
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public SherlockActivity getSherlockActivity() {
        if (mContext instanceof SherlockActivity) return (SherlockActivity) mContext;
        return null;
    }

    public SherlockFragmentActivity getSherlockFragmentActivity() {
        if (mContext instanceof SherlockFragmentActivity)
            return (SherlockFragmentActivity) mContext;
        return null;
    }

    public String getString(int resId) {
        return getApplicationContext().getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return getApplicationContext().getString(resId, formatArgs);
    }

    public com.actionbarsherlock.app.ActionBar getSupportActionBar() {
        com.actionbarsherlock.app.ActionBar actionBar = null;
        SherlockActivity sherlockActivity;
        SherlockFragmentActivity sherlockFragmentActivity;

        // SherlockActivity is checked before SherlockFragmentActivity; the result stays null when
        // the context is neither.
        if ((sherlockActivity = getSherlockActivity()) != null)
            actionBar = sherlockActivity.getSupportActionBar();
        else if ((sherlockFragmentActivity = getSherlockFragmentActivity()) != null)
            actionBar = sherlockFragmentActivity.getSupportActionBar();

        return actionBar;
    }

    public com.actionbarsherlock.view.MenuInflater getSupportMenuInflater() {
        com.actionbarsherlock.view.MenuInflater menuInflater = null;
        SherlockActivity sherlockActivity;
        SherlockFragmentActivity sherlockFragmentActivity;

        if ((sherlockActivity = getSherlockActivity()) != null)
            menuInflater = sherlockActivity.getSupportMenuInflater();
        else if ((sherlockFragmentActivity = getSherlockFragmentActivity()) != null)
            menuInflater = sherlockFragmentActivity.getSupportMenuInflater();

        return menuInflater;
    }

    public boolean invalidateOptionsMenu() {
        boolean result = true;
        SherlockActivity sherlockActivity;
        SherlockFragmentActivity sherlockFragmentActivity;
        Activity activity;

        // Tries the Sherlock types first, then a plain Activity only on API 11 or later, where
        // Activity.invalidateOptionsMenu exists; returns false when no branch ran, e.g. for a
        // Service context or an Activity below API 11.
        if ((sherlockActivity = getSherlockActivity()) != null)
            sherlockActivity.invalidateOptionsMenu();
        else if ((sherlockFragmentActivity = getSherlockFragmentActivity()) != null)
            sherlockFragmentActivity.invalidateOptionsMenu();
        else if ((activity = getActivity()) != null && Build.VERSION.SDK_INT >= 11)
            activity.invalidateOptionsMenu();
        else result = false;

        return result;
    }

    public boolean isSherlockActivity() {
        // True for either Sherlock activity type, so callers can choose between
        // getSupportActionBar and getActionBar.
        return getSherlockActivity() != null || getSherlockFragmentActivity() != null;
    }

    public void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }

}
