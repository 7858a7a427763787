/*
 * Stores bookmarks as name and location rows in a SQLite table. The constructor opens the database
 * writable once through the nested helper, which creates the table on first use and drops and
 * recreates it when the version changes. Reads turn rows into Bookmark objects in name-descending
 * order. Every insert reuses one precompiled statement, so all inserts on an instance share that
 * statement.
 */
package com.valdaza.file.manager.bookmarks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkDatabase {
	
	/**
	 * insert() binds name to placeholder 1 and location to placeholder 2; id is left out so SQLite
	 * assigns it as the INTEGER PRIMARY KEY.
	 */
	private static final String INSERT = "insert into " + BookmarkDatabase.TABLE_NAME + "(name, location) values (?, ?)";
	
	public static final String DATABASE_NAME = "fb_bookmarks.db";
	/**
	 * Raising this makes OpenHelper.onUpgrade drop the table, discarding every stored bookmark.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "bookmarks";
 	
	private Context mContext;
	
	private SQLiteDatabase mDatabase;
	/**
	 * Compiled once against mDatabase and rebound on each insert call, so both placeholders are
	 * overwritten every time.
	 */
	private SQLiteStatement insertStmt;
	
	public BookmarkDatabase(Context context) {
		mContext = context;
        OpenHelper openHelper = new OpenHelper(mContext);
        // Opening here runs onCreate on first use, so the table exists before compileStatement
        // below parses INSERT.
        mDatabase = openHelper.getWritableDatabase();
        insertStmt = mDatabase.compileStatement(INSERT);
    }
	
	/**
	 * Position indexes rows in name-descending order; if it is negative or not below the row count
	 * (for example 3 with three rows), moveToPosition fails and null is returned.
	 */
	public Bookmark bookmark(int position) {
		Bookmark bookmark = null;
	    Cursor cursor = mDatabase.query(BookmarkDatabase.TABLE_NAME, new String[] { "name", "location" },
	            null, null, null, null, "name desc");
	    if (cursor.moveToPosition(position)) {
	    	bookmark = new Bookmark();
	    	bookmark.setName(cursor.getString(0));
	    	bookmark.setLocation(cursor.getString(1));
	    }
	    return bookmark;
	}
	
	public void deleteAll() {
		mDatabase.delete(TABLE_NAME, null, null);
	}
	
	public boolean deleteBookmark(String loc) {
        // Matches every row with this exact location, so duplicate bookmarks of one folder are all
        // removed; true if at least one row went.
        return mDatabase.delete(TABLE_NAME, "location=?", new String[] { loc }) > 0;
    }
	
	public long insert(String name, String location) {
	    insertStmt.bindString(1, name);
	    insertStmt.bindString(2, location);
	    // Returns the new row id, or -1 if SQLite could not insert the row.
	    return insertStmt.executeInsert();
	}
	
	public ArrayList<Bookmark> selectAll() {
		Bookmark b;
	    ArrayList<Bookmark> list = new ArrayList<Bookmark>();
	    Cursor cursor = mDatabase.query(TABLE_NAME, new String[] { "name", "location" },
	            null, null, null, null, "name desc");
	    // On an empty table moveToFirst is false and the empty list is returned.
	    if (cursor.moveToFirst()) {
	        do {
	        	b = new Bookmark();
	        	b.setName(cursor.getString(0));
	        	b.setLocation(cursor.getString(1));
	        	list.add(b);
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }
	    return list;
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {
		
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + "(id INTEGER PRIMARY KEY, name TEXT, location TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("DatabaseHelper2", "Upgrading database, this will drop tables and recreate.");
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	        onCreate(db);
		}
		
	}
	
	public static class Bookmark {
		private String name, location;
		
		public String getLocation() {
			return location;
		}
		public String getName() {
			return name;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public void setName(String name) {
			this.name = name;
		}
	}

}
