/*
 * Wraps the app's default SharedPreferences. It names the keys the file browser stores, offers
 * typed getters and setters, and maps stored string codes for view mode, sort order and toolbar
 * placement to enum values. Each setter commits through its own editor, and commit writes
 * synchronously. A stored code that is not recognised falls back to a default kept in Constants.
 */
package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar;

public class Prefs {

    /**
     * The context's default preferences, the same store that any other PreferenceManager default
     * lookup reads.
     */
    private SharedPreferences mPrefs;

    /**
     * These strings identify saved values; renaming one leaves values already stored under the old
     * string unreachable.
     */
    public static final String KEY_ON_BACK_PRESSED_BEHAVIOR = "fb_on_back_pressed_behavior";

    public static final String KEY_SHOW_HIDDEN_FILES = "fb_show_hidden_files";

    public static final String KEY_LIST_FOLDERS_FIRST = "fb_list_folders_first";

    public static final String KEY_HOME_DIRECTORY = "fb_home_directory";

    public static final String KEY_HOME_DIRECTORY_PANEL1 = "fb_home_directory_p1";

    public static final String KEY_HOME_DIRECTORY_PANEL2 = "fb_home_directory_p2";

    public static final String KEY_ADD_PARENT_FOLDER = "fb_add_parent_folder";

    public static final String KEY_FILE_BROWSER_VIEW = "fb_list_view";

    public static final String KEY_SORT_TYPE = "fb_default_sort_type";

    public static final String KEY_DOWNLOADED_UTILS = "fb_downloaded_utils";

    public static final String KEY_SHOW_STORAGE_BAR = "fb_show_storage_bar";

    public static final String KEY_SHOW_NAVIGATION_BAR = "fb_show_navigation_bar";

    public static final String KEY_TOOLBAR_VIEW = "fb_toolbar_view";

    public static final String KEY_SHOW_IMAGE_THUMBNAILS = "fb_show_image_thumbnails";

    public static final String KEY_ENABLE_FAST_SCROLL = "fb_enable_fast_scroll";

    public static final String KEY_SAVE_BACKUP_ON_FILE_EDIT = "fb_save_backup_on_file_edit";

    public static final String KEY_EXPLORE_FILES = "fb_explore_files";

    public static final String KEY_EXPLORE_ZIP_FILES = "fb_explore_zip_files";

    public static final String KEY_EXPLORE_RAR_FILES = "fb_explore_rar_files";

    public static final String KEY_EXPLORE_DATABASE_FILES = "fb_explore_database_files";

    public static final String KEY_EXPLORE_DIRECTORIES = "fb_explore_directories";

    public static final String KEY_EXPLORE_TAR_FILES = "fb_explore_tar_files";

    public static final String KEY_DATE_FORMAT = "fb_date_format";

    public static final String KEY_TIME_FORMAT = "fb_time_format";

    public Prefs(Context c) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type, and
     * the same holds for getInt and getString.
     */
    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    /**
     * Joins the date and time patterns with a space; with both defaults the result is "MMM dd,
     * yyyy KK:mm:ss a".
     */
    public String getDateFormat() {
        String date = getString(KEY_DATE_FORMAT, "MMM dd, yyyy");
        String time = getString(KEY_TIME_FORMAT, "KK:mm:ss a");
        return date + " " + time;
    }

    /**
     * A missing key reads as "detailed_listview", while a stored string matching no branch falls
     * through to Constants.DEFAULT_FILE_LIST_VIEW_ENUM, so the two fallbacks are set in different
     * places.
     */
    public FileList.FileView getFileView() {
        String fileView = getString(KEY_FILE_BROWSER_VIEW, "detailed_listview");
        if (fileView.equals("detailed_listview"))
            return FileList.FileView.DETAILED_LISTVIEW;
        else if (fileView.equals("simple_listview"))
            return FileList.FileView.SIMPLE_LISTVIEW;
        else if (fileView.equals("simple_gridview"))
            return FileList.FileView.SIMPLE_GRIDVIEW;
        return Constants.DEFAULT_FILE_LIST_VIEW_ENUM;
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    /**
     * Eight codes of the form s_<field>_<asc|desc> map to sort types. A missing key gives
     * NAME_ASC, and an unknown string gives Constants.DEFAULT_SORT_TYPE_ENUM.
     */
    public FileSorter.SortTypes getSortType() {
        String sortType = getString(KEY_SORT_TYPE, "s_name_asc");
        if (sortType.equals("s_name_asc"))
            return FileSorter.SortTypes.NAME_ASC;
        else if (sortType.equals("s_name_desc"))
            return FileSorter.SortTypes.NAME_DESC;
        else if (sortType.equals("s_date_asc"))
            return FileSorter.SortTypes.DATE_ASC;
        else if (sortType.equals("s_date_desc"))
            return FileSorter.SortTypes.DATE_DESC;
        else if (sortType.equals("s_size_asc"))
            return FileSorter.SortTypes.SIZE_ASC;
        else if (sortType.equals("s_size_desc"))
            return FileSorter.SortTypes.SIZE_DESC;
        else if (sortType.equals("s_type_asc"))
            return FileSorter.SortTypes.TYPE_ASC;
        else if (sortType.equals("s_type_desc"))
            return FileSorter.SortTypes.TYPE_DESC;
        return Constants.DEFAULT_SORT_TYPE_ENUM;
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    /**
     * A missing key gives GONE, and a string matching none of the three codes gives
     * Constants.TOOLBAR_VIEW.
     */
    public FileListToolbar.ToolbarView getToolbarView() {
        String view = getString(KEY_TOOLBAR_VIEW, "toolbar_gone");
        if (view.equals("toolbar_top"))
            return FileListToolbar.ToolbarView.TOP_TOOLBAR;
        else if (view.equals("toolbar_btm"))
            return FileListToolbar.ToolbarView.BTM_TOOLBAR;
        else if (view.equals("toolbar_gone"))
            return FileListToolbar.ToolbarView.GONE;
        return Constants.TOOLBAR_VIEW;
    }

    /**
     * Each setter opens a fresh editor and calls commit, which writes synchronously, so the call
     * blocks on disk I/O before returning.
     */
    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
