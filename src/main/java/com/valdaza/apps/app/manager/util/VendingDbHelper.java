package com.valdaza.apps.app.manager.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.root.ShellCommands;

import java.io.File;

/**
 * Edits the store app's database of installed apps, which links an app to the store and sets
 * whether the store updates it by itself. Its path is the system property vending.db, by default
 * the store app's own database.
 */
public class VendingDbHelper {

	private static final String TAG = "VendingDbHelper";
	private static final String DEFAULT_DB = "/data/data/com.android.vending/databases/localappstate.db";
	private static final String TABLE = "appstate";

	private final Context mContext;
	/** The database's own mode, while open() has made it writable for all. */
	private String mMode;

	public VendingDbHelper(Context context) {
		mContext = context;
	}

	private SQLiteDatabase open() {
		File db = new File(System.getProperty("vending.db", DEFAULT_DB));
		if (!db.canWrite()) {
			mMode = Permissions.getFilePermission(db).mode;
			ShellCommands.chmod(db, "0666");
		}
		return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Closes the database and gives it back the mode that open() changed. */
	private void close(SQLiteDatabase db) {
		if (db != null) db.close();
		if (mMode != null) ShellCommands.chmod(new File(System.getProperty("vending.db", DEFAULT_DB)), mMode);
		mMode = null;
	}

	/** True when the app is in the store's database, added now or before. */
	public boolean addPackageToVendingDb(AppInfo app) {
		SQLiteDatabase db = null;
		try {
			db = open();
			ContentValues values = new ContentValues();
			values.put("package_name", app.packageName);
			db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			return isListed(db, app);
		} catch (Exception e) {
			Log.e(TAG, "Failed linking " + app.packageName, e);
			return false;
		} finally {
			close(db);
		}
	}

	public boolean removePackageFromVendingDb(AppInfo app) {
		SQLiteDatabase db = null;
		try {
			db = open();
			db.delete(TABLE, "package_name=?", new String[] { app.packageName });
			return !isListed(db, app);
		} catch (Exception e) {
			Log.e(TAG, "Failed unlinking " + app.packageName, e);
			return false;
		} finally {
			close(db);
		}
	}

	public boolean setAutoUpdate(AppInfo app) {
		SQLiteDatabase db = null;
		try {
			db = open();
			ContentValues values = new ContentValues();
			values.put("auto_update", 1);
			return db.update(TABLE, values, "package_name=?", new String[] { app.packageName }) > 0;
		} catch (Exception e) {
			Log.e(TAG, "Failed setting auto update of " + app.packageName, e);
			return false;
		} finally {
			close(db);
		}
	}

	private static boolean isListed(SQLiteDatabase db, AppInfo app) {
		return android.database.DatabaseUtils.queryNumEntries(db, TABLE, "package_name=?",
				new String[] { app.packageName }) > 0;
	}
}
