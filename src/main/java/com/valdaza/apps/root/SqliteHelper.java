package com.valdaza.apps.root;

import android.util.Log;

import com.valdaza.apps.root.Shell.CommandResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs sqlite3 commands against a database file through a shell, as root when the file cannot be
 * read at construction time.
 */
public class SqliteHelper
{
	private static final String TAG = "SqliteHelper";
	private File mDatabase;
	private String sqlite3;
	private boolean mNeedRootShell;

	/**
	 * @param database The database to work with. If we don't have read
	 *            permissions, then we will execute all operations as root.
	 */
	public SqliteHelper(File database) {
		mDatabase = database;
		sqlite3 = RootUtils.getSqlite3Util();
		// Read access is checked once; later permission changes are not seen.
		mNeedRootShell = !database.canRead();
	}

	/**
	 * Delete a specific set of data.
	 */
	public boolean deleteRow(String table, String columnName, String value) {
		// The SQL is built first and then shell-escaped, so the quoting happens in two layers.
		// Value literals are quoted with quoteLiteral, but table and column names are inserted
		// exactly as given.
		String cmd = sqlite3 + " \"" + mDatabase + "\" " + "\"" + escapeForShell("DELETE FROM " + table + " WHERE " + columnName + "=" + quoteLiteral(value)) + "\"";
		CommandResult cr;

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { cmd });
		} else {
			cr = RootHelper.execute(new String[] { cmd });
		}

		return cr.success();
	}

	/**
	 * Get values from a specific column from a specific table.
	 * 
	 * @return a list of data for a specific column from a specific table
	 */
	public List<String> getColumnValues(String table, String column) {
		List<String> list = new ArrayList<String>();
		// With -nullvalue ' ', NULL prints as a space and keeps its line. Values that contain
		// newlines are split across several list entries.
		String cmd = sqlite3 + " -list -nullvalue ' ' \"" + mDatabase + "\" " + "\"" + escapeForShell("SELECT " + column + " FROM " + table) + "\"";
		String result;
		CommandResult cr;

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { cmd });
		} else {
			cr = RootHelper.execute(new String[] { cmd });
		}

		result = cr.stdout;

		if (result != null) {
			// Wrapped in LinkedList because Arrays.asList is fixed-size and callers may want to
			// modify the list.
			list = new LinkedList<String>(Arrays.asList(result.split("\n")));
		}

		return list;
	}

	/**
	 * Get all columns from a specific table.
	 */
	public List<String> getColumns(String table) {
		List<String> list = new ArrayList<String>();
		String cmd = sqlite3 + " \"" + mDatabase + "\" " + "\"" + escapeForShell("PRAGMA table_info( " + table + " ) ") + "\"";
		String result;
		CommandResult cr;

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { cmd });
		} else {
			cr = RootHelper.execute(new String[] { cmd });
		}

		result = cr.stdout;

		if (result != null) {
			for (String str : result.split("\n")) {
				list.add(str.split("\\|")[1]);
			}
		}

		return list;
	}

	/**
	 * Return a specific set of columns.
	 */
	public List<String> getRow(String table, String columnName, String value) {
		// Returns null, not an empty list, when no row matches. Only the first row's fields are
		// expected; output from several rows would merge across the newline.
		List<String> list = null;
		String cmd = sqlite3 + " \"" + mDatabase + "\" " + "\"" + escapeForShell("SELECT * FROM " + table + " WHERE " + columnName + "=" + quoteLiteral(value)) + "\"";
		String result;
		CommandResult cr;

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { cmd });
		} else {
			cr = RootHelper.execute(new String[] { cmd });
		}

		result = cr.stdout;

		if (result != null && !result.trim().equals("")) {
			list = Arrays.asList(result.replaceAll("[\r\n]+$", "").split("\\|", -1));
		}

		return list;
	}

	/**
	 * Returns at most 1000 rows from the given table.
	 * 
	 * @param table The table we are getting data from
	 */
	public List<String[]> getRows(String table) {
		return getRows(table, 1000);
	}

	/**
	 * Returns a list of rows from the given table. At most <var>limit</var>
	 * rows will be returned.
	 * 
	 * @param table The table we are getting data from
	 * @param limit The maximum number of rows returned
	 * @return a list of rows for a specific table
	 */
	public List<String[]> getRows(String table, int limit) {
		List<String[]> list = new ArrayList<String[]>();

		// NULL is printed as a marker so it can be told apart from an empty string, then changed
		// to "null". A real value equal to the marker is changed too.
		String NULL_VALUE = "@@NULL@@";
		String cmd = sqlite3 + " -nullvalue '" + NULL_VALUE + "' \"" + mDatabase + "\" " + "\"" + escapeForShell("SELECT * FROM " + table + " LIMIT " + limit) + "\"";
		CommandResult cr;

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { cmd });
		} else {
			cr = RootHelper.execute(new String[] { cmd });
		}

		String result = cr.stdout;

		if (cr.success() && result != null) {
			for (String str : result.split("[\r\n]+")) {
				String[] arrStr = str.split("\\|", -1);
				for (int i = 0; i < arrStr.length; i++) {
					if (arrStr[i].equals(NULL_VALUE)) {
						arrStr[i] = "null";
					}
				}
				list.add(arrStr);
			}
		}

		return list;
	}

	/**
	 * Create a table out of columns and entries for an entire database table.
	 */
	public List<HashMap<String, Object>> getTable(String table, int limit) {
		// The limit argument is ignored; each column's values come from a separate full SELECT.
		List<HashMap<String, Object>> map = new ArrayList<HashMap<String, Object>>();

		for (String column : getColumns(table)) {
			Log.i(TAG, "column: " + column);
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("name", column);
			hm.put("values", getColumnValues(table, column).toArray(new String[] {}));
			map.add(hm);
		}

		return map;
	}

	/**
	 * @return a list of all tables in database mDatabase
	 */
	public List<String> getTables() {
		// Returns null on failure or exception. .tables lists names in columns, so splitting on
		// whitespace yields the names, with a leading empty entry if the output starts with
		// whitespace.
		String cmd = sqlite3 + " \"" + mDatabase + "\" " + ".tables";
		CommandResult cr;

		try {
			if (mNeedRootShell) {
				cr = RootHelper.executeAsRoot(new String[] { cmd });
			} else {
				cr = RootHelper.execute(new String[] { cmd });
			}

			if (cr != null && cr.stdout != null) {
				return Arrays.asList(cr.stdout.split("\\s+"));
			}
		} catch (Exception e) {
			// return null
		}

		return null;
	}

	/**
	 * Values are taken in table column order; INSERT OR REPLACE overwrites any row with a
	 * conflicting key. An empty array produces VALUES(), which sqlite rejects.
	 */
	public boolean insertValues(String table, String[] values) {
		int len = values.length;
		int lastIndex = len - 1;
		StringBuilder sb = new StringBuilder();
		CommandResult cr;

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT OR REPLACE INTO " + table + " ");
		sql.append("VALUES(");

		for (int i = 0; i < len; i++) {
			sql.append(quoteLiteral(values[i]));
			if (i < lastIndex) {
				sql.append(",");
			}
		}

		sql.append(")");

		sb.append(sqlite3 + " \"" + mDatabase + "\" " + "\"");
		sb.append(escapeForShell(sql.toString()));
		sb.append("\"");

		if (mNeedRootShell) {
			cr = RootHelper.executeAsRoot(new String[] { sb.toString() });
		} else {
			cr = RootHelper.execute(new String[] { sb.toString() });
		}

		return cr.success();
	}

	private static String quoteLiteral(String value) {
		// Doubles single quotes, the SQL way of escaping them inside a literal. Example: O'Brien
		// becomes 'O''Brien'. Null becomes the text 'null', not SQL NULL.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private static String escapeForShell(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
}
