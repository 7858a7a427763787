/*
 * Keeps rows of file extension, package name and class name in a one-table SQLite database managed
 * through SQLiteOpenHelper. open must run before delete, deleteAll, insert, update or fetchAll,
 * since they use mDb directly. fetch reopens the database writable if it was opened and later
 * closed. The table has no unique constraint, so insert can add a second row for an extension,
 * while update and delete act on every row that matches it.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdaza.apps.root.ShellCommands;

import java.io.File;

public class FileActivitiesDatabase {
	public static final String DATABASE_NAME = "file_activites.db";
	public static final String DATABASE_TABLE = "activities";
	private static final int DATABASE_VERSION = 1;
	
	public static final String KEY_EXTENSION = "extension";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_CLASS = "class";
	
	/**
	 * The INDEX constants are positions in KEYS, which is the column order of the cursors from
	 * fetch and fetchAll.
	 */
	public static final String[] KEYS = {KEY_EXTENSION, KEY_PACKAGE, KEY_CLASS};
	public static final int INDEX_EXTENSION = 0;
	public static final int INDEX_PACKAGE = 1;
	public static final int INDEX_CLASS = 2;
	
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DATABASE_TABLE + "(" + KEY_EXTENSION + " text, " + KEY_PACKAGE + " text, " + KEY_CLASS + " text);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}
	
	public FileActivitiesDatabase(Context ctx) {
		mCtx = ctx;
	}
	
	public void close() {
		// mDb is null only if open never ran, in which case there is no helper to close.
		if (mDb != null)
			mDbHelper.close();
	}
	
	public boolean delete(String extension) {
		// Returns true when at least one row was removed. A null extension becomes the text "null"
		// through String.valueOf.
		return (mDb.delete(DATABASE_TABLE, KEY_EXTENSION + "=?", new String[] { String.valueOf(extension) })) > 0;
	}
	
	public boolean deleteAll() {
		return (mDb.delete(DATABASE_TABLE, null, null)) > 0;
	}
	
	public Cursor fetch(String extension) throws SQLException {
		if (!mDb.isOpen())
			open(true);
		// A distinct query collapses identical duplicate rows. moveToFirst on an empty result
		// leaves the cursor with no current row, so callers must check its count.
		Cursor row = mDb.query(true, DATABASE_TABLE, KEYS, KEY_EXTENSION + "=?", new String[] { String.valueOf(extension) }, null, null, null, null);
		if (row != null) {
			row.moveToFirst();
		}
		return row;
	}
	
	public Cursor fetchAll() {
		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}
	
	public long insert(String extension, String packageName, String className) {
		ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_EXTENSION, extension);
        insertValues.put(KEY_PACKAGE, packageName);
        insertValues.put(KEY_CLASS, className);
        // Returns the new row id, or -1 if SQLite reports an error.
        return mDb.insert(DATABASE_TABLE, null, insertValues);
	}
	
	public FileActivitiesDatabase open(Boolean writeable) throws SQLException {
		// Reopening closes the previous helper first, so only one connection from this object
		// stays open.
		if (mDb != null)
			mDbHelper.close();
		
		String dbFilePath = mCtx.getDatabasePath(DATABASE_NAME).getPath();
		File dbFile = new File(dbFilePath);
		
		// A database file that exists but cannot be written is given to this app's user and made
		// read-write for its owner and group through a shell chown and chmod before it is opened.
		if (!dbFile.canWrite() && dbFile.exists()) {
			Log.i("SQL" ,"Fixing permissions on DB file");
			String uid = String.valueOf(android.os.Process.myUid());
			ShellCommands.chown(dbFile, uid, uid);
			ShellCommands.chmod(dbFile, "0660");
		}
		
		mDbHelper = new DatabaseHelper(mCtx);
		if (writeable)
			mDb = mDbHelper.getWritableDatabase();
		else
			mDb = mDbHelper.getReadableDatabase();
		
		return this;
	}
	
	
	public boolean update(String extension, String packageName, String className) {
		ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_EXTENSION, extension);
        updateValues.put(KEY_PACKAGE, packageName);
        updateValues.put(KEY_CLASS, className);
        // Rewrites all three columns of every row with this extension, and returns true if any row
        // matched.
        return mDb.update(DATABASE_TABLE, updateValues, KEY_EXTENSION + "=?", new String[] { String.valueOf(extension) }) > 0;
	}
}
