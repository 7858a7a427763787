/*
 * SQLite store of one table of action records, each with an action name, a packages string, a
 * status string and a time. open must run before any other call, since the other methods use the
 * database it sets up; calling open again closes the previous helper first. create remembers the
 * id it last inserted, for getLastRowId.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history of app actions: what was done, to which packages, how it ended and when.
 */
public class AppActionsDatabase {
	public static final String DATABASE_NAME = "app_actions.db";
	public static final String DATABASE_TABLE = "actions";
	private static final int DATABASE_VERSION = 1;

	public static final String KEY_ID = "_id";
	public static final String KEY_ACTION = "action";
	public static final String KEY_PACKAGES = "packages";
	public static final String KEY_STATUS = "status";
	public static final String KEY_TIME = "time";

	public static final String[] KEYS = { KEY_ID, KEY_ACTION, KEY_PACKAGES, KEY_STATUS, KEY_TIME };

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Stays -1 until create runs; insert also returns -1 when the row cannot be written.
	 */
	private long mLastRowId = -1;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DATABASE_TABLE + "(" + KEY_ID + " integer primary key autoincrement, "
					+ KEY_ACTION + " text, " + KEY_PACKAGES + " text, " + KEY_STATUS + " text, " + KEY_TIME + " integer);");
		}

		/**
		 * Does nothing, so an existing table is kept as it is whatever versions are passed.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}

	public AppActionsDatabase(Context ctx) {
		mCtx = ctx;
	}

	public AppActionsDatabase open(boolean writeable) throws SQLException {
		if (mDb != null)
			mDbHelper.close();
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = writeable ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		if (mDb != null)
			mDbHelper.close();
	}

	public long create(String action, String packages, String status, long time) {
		mLastRowId = mDb.insert(DATABASE_TABLE, null, values(action, packages, status, time));
		return mLastRowId;
	}

	public int getLastRowId() {
		// Narrowed to int, so a row id above Integer.MAX_VALUE would wrap.
		return (int) mLastRowId;
	}

	public boolean update(int id, String action, String packages, String status, long time) {
		// Matches on _id through a bound argument; true only if at least one row changed, false
		// for an unknown id.
		return mDb.update(DATABASE_TABLE, values(action, packages, status, time), KEY_ID + "=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	public boolean delete(int id) {
		return mDb.delete(DATABASE_TABLE, KEY_ID + "=?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean deleteAll() {
		// A null where clause removes every row; returns false if the table was already empty.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/** Every row, its columns in the order of KEYS. */
	public Cursor fetchAll() {
		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	/**
	 * Shared by create and update so both write the same four columns; _id is left out, letting
	 * SQLite assign it on insert.
	 */
	private static ContentValues values(String action, String packages, String status, long time) {
		ContentValues values = new ContentValues();
		values.put(KEY_ACTION, action);
		values.put(KEY_PACKAGES, packages);
		values.put(KEY_STATUS, status);
		values.put(KEY_TIME, time);
		return values;
	}
}
