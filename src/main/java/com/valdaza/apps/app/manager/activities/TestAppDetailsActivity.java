package com.valdaza.apps.app.manager.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TestAppDetailsActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		
	// Set instance of ListAdapter
	private ListAdapter mAdapter;

	// Instance of GridView
	private GridView mGridView;
	
	// Progress dialog to show when loading package data
	private ProgressDialog pbarDialog;
	
	// Default icon to use while loading icons
	private Drawable mDefaultIcon;
	
	// Instance of PackageManager
	private PackageManager mPackageManager;
		
	// List to hold data for GridView
	private List<PackageInfo> mPackages;
	
	// Instance of LayoutInflater
	private LayoutInflater mInflater;
	
	// Handler to update the grid
	// after data has been loaded
	// on another thread
	private static final Handler mHandler = new Handler();

    // Used to hold name and icon cache
	private HashMap<String, Object> mAppCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set the theme and build the grid
		setTheme(R.style.ValdaZaAppsTheme_Holo);
		super.onCreate(savedInstanceState);
		mGridView = new GridView(this);
		mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mGridView.setFastScrollEnabled(true);
		mGridView.setCacheColorHint(Color.TRANSPARENT);
		// A column count of -1 lets the grid fit as many 80dp columns as the screen width allows.
		mGridView.setNumColumns(-1);
		mGridView.setBackgroundColor(0xFF191919);
		int width = (int) ThemeUtil.convertDpToPixel(80, this);
		mGridView.setColumnWidth(width);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		setContentView(mGridView);
		
		// Set the default icon that will
		// show while loading icons
		mDefaultIcon = getResources().getDrawable(R.drawable.sym_def_app_icon);
				
		// Create instance of LayoutInflater 
		// to use for inflating layouts
		mInflater = LayoutInflater.from(this);

		// Get instance of PackageManager
		// to use for getting application data
		mPackageManager = getPackageManager();
		
		// Create new HashMap to cache application data
		mAppCache = new HashMap<String, Object>();

        // Create instance of ProgressDialog to be used while loading data
		pbarDialog = new ProgressDialog(this);
		// The dialog cannot be cancelled, so the grid stays hidden behind it until the background
		// load posts the adapter.
		pbarDialog.setCancelable(false);
		pbarDialog.setMessage("Loading...");
		pbarDialog.show();
		
		// Load and sort installed packages
		// on a background thread
		new Thread() { 
			@Override
			public void run() {
				// Prepare a looper for this thread
				Looper.prepare();
				
				// Get list of installed packages and put them in mPackages
				mPackages = mPackageManager.getInstalledPackages(0);
				// The comparator loads each label as it compares and stores it under "name::" plus
				// the package name, so by the time sorting ends every label is cached and getView
				// rarely has to load one. Labels are loaded again on every comparison, so sorting
				// costs several label loads per package.
				Collections.sort(mPackages, new Comparator<PackageInfo>() {

					@Override
					public int compare(PackageInfo pkgInfo1, PackageInfo pkgInfo2) {
						String appname1 = pkgInfo1.applicationInfo.loadLabel(mPackageManager).toString();
						String appname2 = pkgInfo2.applicationInfo.loadLabel(mPackageManager).toString();
						String key1 = "name::" + pkgInfo1.packageName;
						String key2 = "name::" + pkgInfo2.packageName;
						mAppCache.put(key1, appname1);
						mAppCache.put(key2, appname2);
						return appname1.compareToIgnoreCase(appname2);
					}
					
				});
				
				// Set up the adapter on the UI thread
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Create instance of ListAdapter
						// set it to our global ListAdapter
						// and set it on the grid
						mAdapter = new ListAdapter();
						mGridView.setAdapter(mAdapter);
						
						// Hide progress dialog
						pbarDialog.dismiss();
					}			
				});
			}
		}.start();	
	}

	// Method that is called when user clicks on List item
	public void onItemClick(AdapterView<?> mAdapterView, View mView, int mPosition, long mID) {
		// Get package name of selected app
		// then start new AppInfoActivity
		// that shows selected app info
		Intent mIntent = new Intent(this, AppInfoActivity.class);
		// Positions come from the grid, so they always fall within mPackages once the adapter is
		// set.
		PackageInfo mApp = mAdapter.getItem(mPosition);
		String mPackageName = mApp.packageName;
		mIntent.putExtra("package_name", mPackageName);
		startActivity(mIntent);
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mMarketDetails = new Intent(this, MarketDetailsActivity.class);
        PackageInfo app = mAdapter.getItem(position);
        String packageName = app.packageName;
        mMarketDetails.putExtra("package_name", packageName);
        startActivity(mMarketDetails);
        return true;
    }

	// Custom ListAdapter implementation
	private class ListAdapter extends BaseAdapter {

		// Load icon on a background thread and cache it
	    private void loadIcon(final PackageInfo pi, final ImageView icon) {
        	new Thread() {
        		@Override
        		public void run() {
        			Looper.prepare();
        			String key = "icon::" + pi.packageName;
        			final Drawable mIcon = pi.applicationInfo.loadIcon(mPackageManager);
        			synchronized (mAppCache) {
        				mAppCache.put(key, mIcon);
        			}
        			mHandler.post(new Runnable() {

        				@Override
        				public void run() {
        					if (pi.packageName.equals(icon.getTag())) {
        						icon.setImageDrawable(mIcon);
        					}
        				}
        				
        			});
        		}
        	}.start();
	    }
		
		@Override
		public int getCount() {
			// Return number of objects in list
			return mPackages.size();
		}

		@Override
		public PackageInfo getItem(int position) {
			// Return list object's position for the list view
			return mPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Return object's hash code
			return getItem(position).hashCode(); 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Create a new ViewHolder instance for each list
			// item then we setTag(holder) for each entry
			// so that we can retrieve it later
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.small_app, null);
				convertView.setClickable(false);
				convertView.setFocusable(false);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.app_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Get the icon and name of the current
			// package from the cache, loading them
			// when they are not cached yet
			PackageInfo pkg = getItem(position);
			holder.icon.setTag(pkg.packageName);
			Drawable icon = null;
			String name = null;
			String keyIcon = "icon::" + pkg.packageName;
			String keyName = "name::" + pkg.packageName;
			Object iconObject;
			Object nameObject;
			synchronized (mAppCache) {
				iconObject = mAppCache.get(keyIcon);
				nameObject = mAppCache.get(keyName);
			}
			// An icon that is not cached shows the default icon at once and starts a background
			// load; its result is only applied if the view still shows the same package.
			if (iconObject == null) {
				icon = mDefaultIcon;
				// Each call with no cached icon starts another thread, so fast scrolling can load
				// the same icon more than once until the first load finishes.
				loadIcon(pkg, holder.icon);
			} else {
				icon = (Drawable) iconObject;
			}
			// A name missing from the cache is loaded on the UI thread and cached for the next
			// call.
			if (nameObject == null) {
				name = pkg.applicationInfo.loadLabel(mPackageManager).toString();
				synchronized (mAppCache) {
					mAppCache.put(keyName, name);
				}
			} else {
				name = (String) nameObject;
			}
			holder.icon.setImageDrawable(icon);
			holder.name.setText(name);

			// Return our view back to caller to be shown
			return convertView;
		}
		
		// Holds the views of a grid item
		class ViewHolder {
            private ImageView icon;
            private TextView name;
		}

	}

}
