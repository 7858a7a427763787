/*
 * Gathers shared string keys, storage paths and default settings for the file browser in one
 * class. The path constants are built on the external storage directory. The sort, view,
 * back-press and toolbar choices are string keys, some paired with an enum default. Two arrays
 * list the items for the main and action toolbars, and booleans give the default on/off settings.
 */
package com.valdaza.file.manager;

import android.os.Environment;

import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarView;

import java.io.File;

public class Constants {

	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	
	public static final String BASE_URL = "https://files.example/app/";
	
	public static final String BROWSE_TO_ACTION = "com.valdaza.root.browser.action.BROWSE_TO";
	public static final String KEY_BROWSE_TO_PATH = "browse_to_path";
	
	public static final String ANDROID_SYSTEM_DIRECTORY = "/system";
	public static final String DATA_DIRECTORY = "/data";
	
	public static final String SDCARD_EXTENSION = "/mnt/sdcard-ext";
	/**
	 * Resolved once, when the class is first loaded, and the later paths are built by
	 * concatenating onto it. For example, if storage is /storage/emulated/0, then TEMP_STORAGE
	 * becomes /storage/emulated/0/.RootBrowser/.tmp.
	 */
	public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Uses File.separator where the neighbouring paths use a literal slash, which is the same
	 * character on Android.
	 */
	public static final String ROMTOOLBOX_EXTERNAL_STORAGE = EXTERNAL_STORAGE + File.separator + "romtoolbox";
	public static final String EXTRACTED_DIR = EXTERNAL_STORAGE + "/Extracted";
	public static final String APP_FILES_DIR = EXTERNAL_STORAGE + "/.RootBrowser";
	public static final String TEMP_STORAGE = APP_FILES_DIR + "/.tmp";
	
	public static final String SYMLINK_NAME = "Shortcut";
	public static final String COPY_NAME = "Copy";
	
	public static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";
	public static final String DEFAULT_TIME_FORMAT = "KK:mm:ss a";
	/**
	 * Equals DEFAULT_DATE_FORMAT and DEFAULT_TIME_FORMAT joined by one space, so a change to
	 * either should be repeated here.
	 */
	public static final String DATE_FORMAT = "MMM dd, yyyy KK:mm:ss a";
	
	/**
	 * Sort keys come in ascending and descending pairs for name, date, size and type.
	 */
	public static final String NAME_ASC = "s_name_asc";
	public static final String NAME_DESC = "s_name_desc";
	public static final String DATE_ASC = "s_date_asc";
	public static final String DATE_DESC = "s_date_desc";
	public static final String SIZE_ASC = "s_size_asc";
	public static final String SIZE_DESC = "s_size_desc";
	public static final String TYPE_ASC = "s_type_asc";
	public static final String TYPE_DESC = "s_type_desc";

	public static final String DETAILED_LISTVIEW = "detailed_listview";
	public static final String SIMPLE_LISTVIEW = "simple_listview";
	public static final String SIMPLE_GRIDVIEW = "simple_gridview";
	
	/**
	 * The three back-press choices; BACK_PRESSED_BEHAVIOR picks the second-attempt one as the
	 * default.
	 */
	public static final String EXIT_ON_FIRST_ATTEMPT = "exit_on_first_attempt";
	public static final String EXIT_ON_SECOND_ATTEMPT = "exit_on_second_attempt";
	public static final String NEVER_EXIT = "never_exit";
	
	/**
	 * Toolbar position keys, while the default further down, TOOLBAR_VIEW, is given as the enum
	 * value GONE instead.
	 */
	public static final String TOOLBAR_TOP = "toolbar_top";
	public static final String TOOLBAR_GONE = "toolbar_gone";
	public static final String TOOLBAR_BTM = "toolbar_btm";
	
	public static final String DEFAULT_HOME_DIRECTORY = "/";
	/**
	 * Two panels start in different places: the first at the filesystem root, the second at
	 * external storage.
	 */
	public static final String DEFAULT_HOME_DIRECTORY_PANEL1 = "/";
	public static final String DEFAULT_HOME_DIRECTORY_PANEL2 = EXTERNAL_STORAGE;
	/**
	 * The string and enum defaults for sort type and list view are kept as separate pairs that
	 * must name the same choice, since nothing here links them.
	 */
	public static final String DEFAULT_SORT_TYPE = NAME_ASC;
	public static final SortTypes DEFAULT_SORT_TYPE_ENUM = SortTypes.NAME_ASC;
	public static final String DEFAULT_FILE_LIST_VIEW = DETAILED_LISTVIEW;
	public static final FileView DEFAULT_FILE_LIST_VIEW_ENUM = FileView.DETAILED_LISTVIEW;
	public static final String BACK_PRESSED_BEHAVIOR = EXIT_ON_SECOND_ATTEMPT;
	/**
	 * Null, so any code reading this default has to handle there being no last directory.
	 */
	public static final String LAST_DIRECTORY = null;
	public static final ToolbarView TOOLBAR_VIEW = ToolbarView.GONE;
	
	/**
	 * Fifteen main toolbar items, listed in array order.
	 */
	public static final ToolbarItem MAIN_TOOLBAR_ITEMS[] = { ToolbarItem.GO_HOME, ToolbarItem.UP_DIR, 
		ToolbarItem.MULTI_SEL, ToolbarItem.JUMP_TO_DIR, ToolbarItem.NEW_FILE, ToolbarItem.FILE_VIEW, 
		ToolbarItem.GO_BACK, ToolbarItem.GO_FRWD, ToolbarItem.SORT_TYPE, ToolbarItem.SEARCH, 
		ToolbarItem.FILTER, ToolbarItem.BOOKMARKS, ToolbarItem.REFRESH, ToolbarItem.PREFERENCES, ToolbarItem.EXIT};
	
	/**
	 * Eight items for multi-selection, starting with the one that cancels the selection.
	 */
	public static final ToolbarItem ACTION_TOOLBAR_ITEMS[] = { ToolbarItem.CANCEL_MULTI_SEL, ToolbarItem.SELECT_ALL, 
		ToolbarItem.UNSELECT_ALL, ToolbarItem.COPY_FILES, ToolbarItem.MOVE_FILES, ToolbarItem.DELETE_FILES, 
		ToolbarItem.COMPRESS_FILES, ToolbarItem.SHARE_FILES};
	
	/**
	 * Default values for the boolean settings: most are on, while the storage bar and the backup
	 * on edit are off.
	 */
	public static final boolean ADD_PARENT_FOLDER = true;
	public static final boolean NAVIGATION_BAR_BROWSING = true;
	public static final boolean SHOW_NAVIGATION_BAR = true;
	public static final boolean SHOW_STORAGE_BAR = false;
	public static final boolean SHOW_SPECIAL_FILE_ICONS = true;
	public static final boolean SHOW_HIDDEN_FILES = true;
	public static final boolean SHOW_IMAGE_THUMBNAILS = true;
	public static final boolean SAVE_BACKUP_ON_FILE_EDIT = false;
	public static final boolean EXPLORE_DIRECTORIES = true;
	public static final boolean EXPLORE_FILES = true;
	public static final boolean EXPLORE_ZIP_FILES = true;
	public static final boolean EXPLORE_TAR_FILES = true;
	public static final boolean EXPLORE_RAR_FILES = true;
	public static final boolean EXPLORE_DATABASE_FILES = true;
	public static final boolean LIST_FOLDERS_FIRST = true;
	public static final boolean ENABLE_FAST_SCROLL = true;
	
}
