/*
 * Settings screen for the browser. It lets the user pick each panel's start directory through a
 * directory-only FileList inside a dialog, and choose which archive types are explored through a
 * multi-choice dialog; both are stored with Prefs. It also listens for changes to the default
 * shared preferences and raises the static flags sReloadPreferences and sReloadFiles, which
 * RootBrowser clears in onRestart. The start directories use the keys fb_home_directory_p1 and
 * fb_home_directory_p2 that RootBrowser.loadPreferences reads.
 */
package com.valdaza.file.manager;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.Prefs;

public class RootBrowserPrefs extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the entries in root_browser_preferences, which differ from the keys the values are
     * stored under.
     */
    private static final String KEY_EXPLORE_ARCHIVES = "fb_explore_archives";
    private static final String KEY_FIRST_PANEL_DIR = "first_panel_dir";
    private static final String KEY_SECOND_PANEL_DIR = "second_panel_dir";

    /**
     * Raised only for keys that change how files are displayed.
     */
    public static boolean sReloadFiles;
    /**
     * Raised on any preference change.
     */
    public static boolean sReloadPreferences;

    /**
     * Working copies while the archive dialog is open; they are written back only when OK is
     * pressed.
     */
    private boolean mExploreZips, mExploreTars, mExploreRars;

    private Prefs mPrefs;
    private PreferenceScreen mFirstPanelPref;
    private PreferenceScreen mSecondPanelPref;
    private PreferenceScreen mExploreArchivesPref;

    /**
     * Shown as summaries and used as the picker's starting directory; updated when Select is
     * pressed.
     */
    private String mFirstPanelDir;
    private String mSecondPanelDir;

    /**
     * Builds a FileList inside the inflated layout, set to a simple list that shows hidden files
     * and a parent entry and lists only directories. It opens at the clicked panel's current
     * directory. Select stores the directory the list is showing, not a tapped item, and Cancel
     * discards it. Returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener mPickHomeDirectoryClicked = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(final Preference p) {

            View v = View.inflate(RootBrowserPrefs.this, R.layout.fb_filelist, null);
            ViewGroup vg = (ViewGroup) v.findViewById(R.id.main);

            final FileList fl = new FileList(RootBrowserPrefs.this, vg);
            FileListPrefBuilder flpb = new FileListPrefBuilder(fl);
            // Panels are told apart by object identity; any preference other than mFirstPanelPref
            // counts as the second panel.
            String path = p == mFirstPanelPref ? mFirstPanelDir : mSecondPanelDir;

            flpb.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            flpb.setShowHiddenFiles(true);
            flpb.setAddParentFolder(true);
            flpb.setShowStorageBar(false);
            flpb.setExploreFiles(false);
            flpb.setOnBackPressedBehavior("exit_on_second_attempt");
            flpb.setNavigationBarBrowsing(true);
            flpb.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {
                    FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                    FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
                    FileListToolbar.ToolbarItem.JUMP_TO_DIR, FileListToolbar.ToolbarItem.BOOKMARKS,
                    FileListToolbar.ToolbarItem.EXIT });
            flpb.build();

            final EasyDialog d = new EasyDialog.Builder(RootBrowserPrefs.this).setCancelable(false)
                    .setView(v)
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.db_select, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String key;
                            // Taken at the moment Select is pressed, so it reflects any browsing
                            // done inside the dialog.
                            String path = fl.mPath;

                            if (p == mFirstPanelPref) {
                                key = "fb_home_directory_p1";
                                mFirstPanelDir = path;
                            } else {
                                key = "fb_home_directory_p2";
                                mSecondPanelDir = path;
                            }

                            // Saves under the same key RootBrowser reads and updates the visible
                            // summary at once.
                            mPrefs.setString(key, path);
                            p.setSummary(path);
                            dialog.dismiss();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean handled = false;
                            // Acting only on an uncanceled ACTION_UP means one physical press
                            // triggers one back step in the list rather than closing the
                            // non-cancelable dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP
                                    && !event.isCanceled()) {
                                handled = true;
                                fl.onBackPressed();
                            }
                            return handled;
                        }
                    }).show();

            // Exiting the embedded list closes the dialog without saving.
            fl.setOnFileListExitListener(new OnFileListExitListener() {
                @Override
                public void onFileListExit() {
                    d.dismiss();
                }
            });

            // Set before listFiles so that even the first listing shows directories only.
            fl.mFileLister.setOnlyListDirs(true);
            fl.listFiles(path);
            fl.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fl.mActionToolbarItems);
            return true;
        }
    };

    /**
     * The three flags are reloaded from Prefs, defaulting to true, on every open, so edits made in
     * a cancelled dialog are discarded. The choice indexes 0, 1 and 2 map to zip, tar and rar, so
     * the order of R.array.fb_explore_archives must match.
     */
    private Preference.OnPreferenceClickListener mOnExploreArchivesClicked = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mExploreZips = mPrefs.getBoolean("fb_explore_zip_files", true);
            mExploreTars = mPrefs.getBoolean("fb_explore_tar_files", true);
            mExploreRars = mPrefs.getBoolean("fb_explore_rar_files", true);

            String[] items = getResources().getStringArray(R.array.fb_explore_archives);
            boolean[] itemsChecked = new boolean[] { mExploreZips, mExploreTars, mExploreRars };

            new EasyDialog.Builder(RootBrowserPrefs.this)
                    .setTitle(R.string.fb_pt_explore_archives)
                    .setMultiChoiceItems(items, itemsChecked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                                    switch (which) {
                                    case 0:
                                        mExploreZips = isChecked;
                                        break;
                                    case 1:
                                        mExploreTars = isChecked;
                                        break;
                                    case 2:
                                        mExploreRars = isChecked;
                                        break;
                                    }
                                }
                            })
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                        // The three values are written only here; Cancel leaves the stored values
                        // unchanged.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            mPrefs.setBoolean("fb_explore_zip_files", mExploreZips);
                            mPrefs.setBoolean("fb_explore_tar_files", mExploreTars);
                            mPrefs.setBoolean("fb_explore_rar_files", mExploreRars);
                        }
                    }).show();
            return true;
        }
    };

    /**
     * The defaults match RootBrowser.loadPreferences, so both screens show the same directory when
     * nothing has been saved yet.
     */
    private void loadPreferences() {
        mFirstPanelDir = mPrefs.getString("fb_home_directory_p1", "/");
        mSecondPanelDir = mPrefs.getString("fb_home_directory_p2",
                Constants.DEFAULT_HOME_DIRECTORY_PANEL2);
    }

    /**
     * The resource must be inflated before findPreference is called, and mPrefs must exist before
     * loadPreferences reads it. The three entries are cast to PreferenceScreen, so the XML has to
     * declare them with that type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.root_browser_preferences);

        mPrefs = new Prefs(this);
        loadPreferences();

        // Preferences
        PreferenceScreen root = getPreferenceScreen();
        mFirstPanelPref = (PreferenceScreen) root.findPreference(KEY_FIRST_PANEL_DIR);
        mSecondPanelPref = (PreferenceScreen) root.findPreference(KEY_SECOND_PANEL_DIR);
        mExploreArchivesPref = (PreferenceScreen) root.findPreference(KEY_EXPLORE_ARCHIVES);

        // Explore Archives Preference Listener
        mExploreArchivesPref.setOnPreferenceClickListener(mOnExploreArchivesClicked);

        // Folder Preferences Click Listener
        mFirstPanelPref.setOnPreferenceClickListener(mPickHomeDirectoryClicked);
        mSecondPanelPref.setOnPreferenceClickListener(mPickHomeDirectoryClicked);

        // Set Summary
        mFirstPanelPref.setSummary(mFirstPanelDir);
        mSecondPanelPref.setSummary(mSecondPanelDir);

        // While registered, this screen is told about changes to the default shared preferences
        // file.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Every change requests a preference reload; only the five display-related keys also
        // request a file reload.
        sReloadPreferences = true;

        if (key.equals("fb_date_format") || key.equals("fb_time_format")
                || key.equals("fb_show_hidden_files") || key.equals("fb_add_parent_folder")
                || key.equals("fb_show_navigation_bar")) {
            sReloadFiles = true;
        }
    }
}
