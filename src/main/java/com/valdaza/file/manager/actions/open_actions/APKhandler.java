/*
 * Reads an APK file's manifest data through PackageManager and offers cancel, view-as-archive, and
 * install or uninstall in one dialog. loadAppInfo parses the archive and caches the icon, label,
 * package name and installed flag in fields. showDialog reads those fields and calls loadAppInfo
 * first if it has not yet run. The uninstall choice replaces install only when the installed copy
 * of that package comes from this same file path.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;

public class APKhandler {
	private static final String TAG = "APKhandler";
	
	private FileInfo mFile;
	private PackageManager mPm;
	private Drawable mAppIcon;
	private ApplicationInfo mAppInfo;
	private String mAppName;
	private String mPackageName;
	
	private boolean mLoaded;
	private boolean mIsInstalled;
	private Context mContext;
	private FileList mFileList;
	private int mThemeId;
	
	public APKhandler(FileList fl, FileInfo file) {
		this(fl, file, MainUtil.getDialogTheme());
	}
	
	public APKhandler(FileList fl, FileInfo file, int theme) {
		mFileList = fl;
		mContext = fl.mContext;
		mFile = file;
		mThemeId = theme;
		mPm = mContext.getPackageManager();
	}
	
	public ApplicationInfo getApplicationInfo() {
		String path = mFile.getPath();
		
		PackageInfo pkg = mPm.getPackageArchiveInfo(path, 0);
        ApplicationInfo ai = null;
        
        if (pkg != null)
        {
            ai = pkg.applicationInfo;
            
            // On API level 8 and up, the source paths point at the archive file so that loadIcon
            // and loadLabel read resources from it, and so the sourceDir comparison in loadAppInfo
            // compares against this path.
            if (Build.VERSION.SDK_INT >= 8)
            {
                ai.sourceDir = path;
                ai.publicSourceDir = path;
            }
        }
        
        return ai;
	}
	
	/**
	 * If the archive cannot be parsed, the icon, name and package stay null and mIsInstalled stays
	 * false, yet mLoaded is still set so showDialog does not parse again.
	 */
	public void loadAppInfo() {
		mAppInfo = getApplicationInfo();
		
		if (mAppInfo != null) {
			try {
				mAppIcon = mAppInfo.loadIcon(mPm);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Error getting icon for " + mFile);
			}
			
			mAppName = mAppInfo.loadLabel(mPm).toString();
			mPackageName = mAppInfo.packageName;
			
			try {
				// NameNotFoundException means the package is not installed, so mIsInstalled keeps
				// its false default.
				PackageInfo pi = mPm.getPackageInfo(mPackageName, 0);
				if (pi.applicationInfo.sourceDir.equals(mAppInfo.sourceDir))
					mIsInstalled = true;
			} catch (PackageManager.NameNotFoundException e) { }
		}
		
		mLoaded = true;
	}
	
	public void showDialog() {
		if (!mLoaded)
			loadAppInfo();
		
		new EasyDialog.Builder(mContext, mThemeId)
		.setTitle(R.string.dt_apk_handler)
		.setIcon(mAppIcon)
		.setMessage(mContext.getString(R.string.dm_apk_handler, mAppName))
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
			}
		}) .setNeutralButton(R.string.db_view, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// View hands the APK to the list's archive browser, since an APK is a zip archive.
				mFileList.openZip(mFile);
			}
		}) .setPositiveButton(mIsInstalled ? R.string.db_uninstall : R.string.db_install, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// Uninstall sends ACTION_DELETE with a package: URI. Install views a file URI with
				// the APK MIME type so the system installer handles it.
				if (mIsInstalled) {
					Intent i = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mPackageName, null));
					mContext.startActivity(i);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(mFile.getFile()), "application/vnd.android.package-archive");
					mContext.startActivity(i);
				}
			}
		}).show();
	}
}
