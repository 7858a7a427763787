/*
 * Collects, for each app in order, the APK backup and then the data backup that exist on disk, and
 * hands them all to ShareFile in one share; nothing is shared when no backup file is found.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.file.manager.actions.ShareFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the existing backups of the apps to an app the user picks.
 */
public class SendBackup {

	private final Context mContext;
	private final SharedPreferences mSharedPrefs;

	public SendBackup(Context context) {
		mContext = context;
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void send(AppInfo... apps) {
		List<File> files = new ArrayList<File>();
		for (AppInfo app : apps) {
			File apk = app.getApkBackupFile(mSharedPrefs);
			File data = app.getDataBackupFile(mSharedPrefs);
			// Missing files are skipped, so an app may contribute zero, one or two files.
			if (apk.exists()) files.add(apk);
			if (data.exists()) files.add(data);
		}
		if (!files.isEmpty()) {
			new ShareFile(mContext, files.toArray(new File[files.size()])).share();
		}
	}
}
