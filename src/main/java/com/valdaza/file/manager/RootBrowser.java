/*
 * Runs a two-panel file browser in a ViewPager. Each page's FileList is looked up by page position
 * in the static map sFileLists, and other code reaches the activity and its state through static
 * fields. File actions take two steps: setActionButtons records the file, the action and the list
 * it came from, then shows a positive/negative button bar; pressing positive runs the action into
 * the directory of whichever page is current at that moment. Results are pushed back into the
 * lists, and lifecycle callbacks are forwarded to every registered list. onCreate must load
 * preferences before it builds the pager adapter, because the adapter takes its page count from
 * mHomeDirectories.
 */
package com.valdaza.file.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.MainToolbar;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.Prefs;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RootBrowser extends SherlockFragmentActivity {

    /**
     * View ids handed to the pager through mPager.setScrollViewIds in onCreate.
     */
    final int[] SCROLLVIEW_IDS = new int[] { R.id.hsv_btm_toolbar,
            R.id.hsv_top_toolbar, R.id.navigation_bar_hsv };

    /**
     * Set in onCreate and returned by getRootBrowser; it stays null until the first onCreate runs.
     */
    private static RootBrowser sActivity;
    /**
     * Keyed by page position and replaced by an empty map on every onCreate. The loops below visit
     * keys 0 to size()-1, so they rely on positions being numbered from 0 without gaps; get
     * returns null for an absent key, which is why each loop checks for null.
     */
    public static HashMap<Integer, FileList> sFileLists;
    /**
     * True from setActionButtons until hideActionButtons.
     */
    public static boolean mIsActionButtonsVisible;
    /**
     * File captured by setActionButtons; the single-file branches of the positive button act on
     * it.
     */
    public static FileInfo sActionFile;
    /**
     * Selection read by the Copy_Multiple and Move_Multiple branches; it is never assigned in this
     * class.
     */
    public static List<FileInfo> sSelFiles;

    protected CustomViewPager mPager;
    protected FileListerAdapter mAdapter;
    protected UnderlinePageIndicator mIndicator;

    private LinearLayout mButtonLayout;
    /**
     * The list that was current when the action buttons appeared; the move callbacks remove the
     * moved file from it.
     */
    private FileList mFromList;
    /**
     * Index 0 holds the first panel's start directory and index 1 the second's; the array length
     * sets the adapter's page count.
     */
    private String[] mHomeDirectories;

    private Button mPositiveButton;
    private Button mNegativeButton;

    private static final String TAG = "FileLists";

    /**
     * Returns at once and deletes the temp directory recursively on a new thread, so callers such
     * as onDestroy never wait for the deletion. Looper.prepare gives the worker thread a message
     * queue, but loop() is never started.
     */
    public static void deleteTempStorage() {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                File temp = new File(Constants.TEMP_STORAGE);
                if (temp.exists()) {
                    FileUtils.deleteDirectory(temp);
                }
            }
        }.start();
    }

    public static RootBrowser getRootBrowser() {
        return sActivity;
    }

    /**
     * Adds the file only to lists whose current directory mPath equals the file's parent. For
     * example, "/sdcard/a.txt" has the parent "/sdcard", so only lists showing /sdcard change.
     * Lists where getFileInfo returns null are skipped.
     */
    public void addFileToList(String newFileFullPath) {
        // add file to each file list
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList l = sFileLists.get(i);
            if (l != null) {
                FileInfo newFileInfo = l.mFileLister.getFileInfo(newFileFullPath);
                if (newFileInfo != null) {
                    String path = newFileInfo.getFile().getParent();
                    // File.getParent returns null for the root itself, so the parent falls back to
                    // "/" and can still match a list that is showing "/".
                    if (path == null) {
                        path = '/' + "";
                    }
                    if (path.equals(l.mPath)) {
                        // adds file to fileAdapter if it is not already
                        // in fileInfos
                        boolean notListed = true;
                        // Linear scan by full path, so adding the same file twice leaves a single
                        // entry.
                        for (FileInfo fi : l.mAdapter.getListItems()) {
                            if (fi.getPath().equals(newFileFullPath)) {
                                notListed = false;
                                break;
                            }
                        }
                        if (notListed) {
                            // The item is appended and the whole list is re-sorted before the
                            // adapter is notified, so the list keeps its sort order.
                            l.mAdapter.getListItems().add(newFileInfo);
                            // sort list
                            l.mSorter.sort(l.mAdapter.getListItems());
                            l.mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes from each list the first item whose path matches, then stops scanning that list. The
     * iterator's remove is used because removing from the list directly while iterating would
     * throw. The adapter is notified only when an item was actually removed.
     */
    public void deleteFileFromList(String deletedFileFullPath) {
        // remove file from each file list
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList l = sFileLists.get(i);
            if (l != null) {
                Iterator<FileInfo> it = l.mAdapter.getListItems().iterator();
                while (it.hasNext()) {
                    if (it.next().getPath().equals(deletedFileFullPath)) {
                        it.remove();
                        l.mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    /**
     * Returns null when no list is registered at that position.
     */
    public FileList getFileList(int itemPosition) {
        return sFileLists.get(itemPosition);
    }

    /**
     * The flag clears at once, but the layout becomes GONE only when push_left_out ends, so the
     * bar stays on screen while the animation plays. The button texts are blanked immediately.
     */
    public void hideActionButtons() {
        mIsActionButtonsVisible = false;
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mButtonLayout.setVisibility(View.GONE);
            }
        });
        mButtonLayout.startAnimation(animation);
        mPositiveButton.setText("");
        mNegativeButton.setText("");
    }

    /**
     * Builds the main toolbar on the window's root view, using the item set from Constants.
     */
    public void initToolbar() {
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content).getRootView();
        MainToolbar mt = new MainToolbar(this, view);
        mt.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);
        mt.setOnToolbarItemClickListener(new ToolbarListener());
    }

    /**
     * Reads the same keys that RootBrowserPrefs writes. Panel 1 defaults to "/" and panel 2 to
     * Constants.DEFAULT_HOME_DIRECTORY_PANEL2.
     */
    public void loadPreferences() {
        Prefs prefs = new Prefs(this);
        mHomeDirectories = new String[2];
        mHomeDirectories[0] = prefs.getString("fb_home_directory_p1", "/");
        mHomeDirectories[1] = prefs.getString("fb_home_directory_p2",
                Constants.DEFAULT_HOME_DIRECTORY_PANEL2);
    }

    /**
     * Back is handed to the current page's list and super is never called. If no list is
     * registered at that position, back does nothing and the activity is not finished.
     */
    @Override
    public void onBackPressed() {
        FileList list = sFileLists.get(mPager.getCurrentItem());
        if (list != null) {
            list.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the content view is inflated. Preferences must be loaded
        // before FileListerAdapter is built, because its mCount is read when it is constructed.
        setTheme();
        loadPreferences();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_main);

        // Both statics are reset for each new instance, so lists registered by an earlier instance
        // are dropped.
        sActivity = this;
        sFileLists = new HashMap<Integer, FileList>();

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        mAdapter = new FileListerAdapter(getSupportFragmentManager());
        mButtonLayout = (LinearLayout) findViewById(R.id.btns);
        mPositiveButton = (Button) findViewById(R.id.positive_button);
        mNegativeButton = (Button) findViewById(R.id.negative_button);

        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        // A BROWSE_TO intent overrides only the first panel's start directory. getExtras() is
        // assumed non-null whenever the action matches. The override still takes effect because
        // pages read mHomeDirectories lazily in getItem.
        if (action != null && action.equals("com.valdaza.root.browser.action.BROWSE_TO")) {
            mHomeDirectories[0] = intent.getExtras().getString("browse_to_path");
        }

        mPager.setScrollViewIds(SCROLLVIEW_IDS);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setFades(false);

        mPositiveButton.setOnClickListener(mOnButtonClickListener);
        mNegativeButton.setOnClickListener(mOnButtonClickListener);

        new DownloadUtils(this).getUtils();

        initToolbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory()");

        deleteTempStorage();
        RootHelper.destroy();
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList l = sFileLists.get(i);
            if (l != null) {
                l.onDestroy();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the platform does not call onBackPressed, so a first, non-repeated
        // back key press is routed to it by hand. The event still goes on to super.
        if (Build.VERSION.SDK_INT < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart()");
        for (int i = 0; i < sFileLists.size(); i++) {
            FileList l = sFileLists.get(i);
            if (l != null) {
                l.onRestart();
            }
        }
        RootBrowserPrefs.sReloadPreferences = false;
        RootBrowserPrefs.sReloadFiles = false;
    }

    /**
     * buttonTexts needs at least two entries: [0] labels the positive button and [1] the negative.
     * The action is stored as the positive button's tag, and mFromList is the page that is current
     * now. The slide-in plays only when the bar is not already visible; a repeat call just
     * replaces the texts and the action.
     */
    public void setActionButtons(String[] buttonTexts, FileInfo fi, FileAction fa) {
        mIsActionButtonsVisible = true;
        sActionFile = fi;
        mFromList = getFileList(getCurrentItem());
        mPositiveButton.setText(buttonTexts[0]);
        mNegativeButton.setText(buttonTexts[1]);
        mPositiveButton.setTag(fa);
        if (mButtonLayout.getVisibility() != View.VISIBLE) {
            mButtonLayout.setVisibility(View.VISIBLE);
            Context c = getBaseContext();
            mButtonLayout.startAnimation(AnimationUtils.loadAnimation(c, R.anim.push_left_in));
        }
    }

    public void setTheme() {
        setTheme(R.style.ValdaZaAppsTheme_NoActionBar);
    }

    /**
     * The positive button hides the bar first, then runs the tagged action into f.mPath. f is the
     * page that is current at click time, so it differs from mFromList if the user swiped to the
     * other panel. If no list is registered at that page, nothing happens.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == mPositiveButton) {
                Object o = v.getTag();
                if (o != null && o instanceof FileAction) {
                    FileAction fa = (FileAction) o;
                    hideActionButtons();
                    final FileList f = getFileList(getCurrentItem());

                    if (f != null) {
                        if (fa == FileAction.Copy) {
                            // The destination keeps the source filename inside the target
                            // directory; on success the new path is added to the target list.
                            File f1 = sActionFile.getFile();
                            File f2 = new File(f.mPath, sActionFile.getFilename());
                            CopyFile c = new CopyFile(RootBrowser.this, f1, f2);
                            c.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                                @Override
                                public void OnCopiedFile(boolean success, File to) {
                                    if (success) {
                                        f.addFileToList(to.getAbsolutePath());
                                    }
                                }
                            });
                            c.copy();
                        } else if (fa == FileAction.Move) {
                            File f1 = sActionFile.getFile();
                            File f2 = new File(f.mPath, sActionFile.getFilename());
                            MoveFile m = new MoveFile(RootBrowser.this, f1, f2);
                            m.setOnMovedListener(new MoveFile.OnMovedListener() {
                                @Override
                                public void OnMoved(MoveFile moveFileInstance, boolean success,
                                        File from, File to) {
                                    // An overwrite replaces a file that is already listed, so only
                                    // a non-overwrite move adds an entry to the target. Removal of
                                    // the source path is requested from the originating list and,
                                    // when that is a different object, from the target list too.
                                    if (success) {
                                        if (!moveFileInstance.isOverwrite()) {
                                            f.addFileToList(to.getAbsolutePath());
                                        }
                                        if (mFromList != null) {
                                            mFromList.deleteFileFromList(from.getAbsolutePath());
                                        }
                                        if (mFromList != f) {
                                            f.deleteFileFromList(from.getAbsolutePath());
                                        }
                                    }
                                }
                            });
                            // An existing destination triggers an overwrite prompt instead of
                            // moving straight away.
                            if (f2.exists()) {
                                m.askOverwrite();
                            } else {
                                m.move();
                            }
                        } else if (fa == FileAction.Extract) {
                            // The extraction directory in f.mPath is named after the archive by
                            // FileUtils.getNameWithNoExtension. APK files go through the zip
                            // extractor, and any type other than ZIP, APK, TAR or RAR does
                            // nothing.
                            File f1 = new File(f.mPath, FileUtils.getNameWithNoExtension(sActionFile
                                    .getFilename()));
                            if (sActionFile.getFileType() == FileType.FileTypes.ZIP
                                    || sActionFile.getFileType() == FileType.FileTypes.APK) {
                                new ExtractZip(f, sActionFile.getFile(), f1).execute();
                            } else if ((sActionFile.getFileType() == FileType.FileTypes.TAR)) {
                                new ExtractTar(f, sActionFile.getFile(), f1).execute();
                            } else if ((sActionFile.getFileType() == FileType.FileTypes.RAR)) {
                                new ExtractRar(f, sActionFile.getFile(), f1).execute();
                            }
                        } else if (fa == FileAction.Create_Shortcut) {
                            // The shortcut is created in the target directory under the source's
                            // filename.
                            File f1 = new File(f.mPath, sActionFile.getFilename());
                            new Shortcut(f, sActionFile.getFile(), f1).create();
                        } else if (fa == FileAction.Copy_Multiple) {
                            File[] from = new File[sSelFiles.size()];
                            for (int i = 0; i < sSelFiles.size(); i++) {
                                from[i] = sSelFiles.get(i).getFile();
                            }
                            // Unlike the single copy, the destination here is the target directory
                            // itself.
                            CopyFile c = new CopyFile(RootBrowser.this, from, new File(f.mPath));
                            c.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
                                @Override
                                public void OnCopiedFile(boolean success, File to) {
                                    if (success) {
                                        f.addFileToList(to.getAbsolutePath());
                                    }
                                }
                            });
                            c.copy();
                        } else if (fa == FileAction.Move_Multiple) {
                            // All selected files are moved into the target directory. This branch
                            // starts the move directly, with no existence check before it.
                            File d = new File(f.mPath);
                            MoveFile m = new MoveFile(RootBrowser.this, sSelFiles, d);
                            m.setOnMovedListener(new MoveFile.OnMovedListener() {
                                @Override
                                public void OnMoved(MoveFile moveFileInstance, boolean success,
                                        File from, File to) {
                                    if (success) {
                                        if (!moveFileInstance.isOverwrite()) {
                                            f.addFileToList(to.getAbsolutePath());
                                        }
                                        if (mFromList != null) {
                                            mFromList.deleteFileFromList(from.getAbsolutePath());
                                        }
                                        if (mFromList != f) {
                                            f.deleteFileFromList(from.getAbsolutePath());
                                        }
                                    }
                                }
                            });
                            m.move();
                        }
                    }
                }
            } else if (v == mNegativeButton) {
                // Only hides the bar; sActionFile and mFromList keep their values until the next
                // setActionButtons call.
                hideActionButtons();
            }
        }
    };

    /**
     * One page per home directory, with each page created by FileListFragment.newInstance using
     * that directory and its position.
     */
    class FileListerAdapter extends FragmentPagerAdapter {

        /**
         * Read from mHomeDirectories when the adapter is constructed, so loadPreferences must have
         * run by then.
         */
        private int mCount = mHomeDirectories.length;

        public FileListerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Fragment getItem(int position) {
            // A position beyond the array opens at "/".
            String path = position < mHomeDirectories.length ? mHomeDirectories[position] : "/";
            return FileListFragment.newInstance(path, position);
        }

        /**
         * Accepts only 1 or 2 and ignores any other value. After the change it selects the last
         * page, so setCount(2) shows the second panel and setCount(1) the first.
         */
        public void setCount(int count) {
            if (count > 0 && count <= 2) {
                mCount = count;
                notifyDataSetChanged();
                mPager.setCurrentItem(mCount - 1);
            }
        }
    }
}
