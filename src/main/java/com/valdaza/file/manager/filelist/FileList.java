/*
 * Drives a file browser view over a caller-supplied layout, listing directories or the contents of
 * zip, rar and tar archives in a ListView or GridView that share one adapter. Clicks go through
 * the item listener, which either enters a directory or archive through one of the loaders or
 * passes the file to the pluggable click listener. The loaders replace mFiles and mAllFiles, save
 * and restore scroll positions keyed by folder, and rebuild the breadcrumb bar and storage bar.
 * The archive flags and their file and path fields decide where clicks, back presses and openPath
 * go. The constructor must run loadPreferences, loadWidgets, initializeVariables and setupViews in
 * that order, because each step reads fields set by the one before it.
 */
package com.valdaza.file.manager.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.root.Remounter;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.Shortcut;
import com.valdaza.file.manager.actions.extract.ExtractRar;
import com.valdaza.file.manager.actions.extract.ExtractTar;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.ArchiveActions;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.adapter.FileListAdapter;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.sqlite.TableListActivity;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.toolbar.ToolbarHelper;
import com.valdaza.file.manager.toolbar.ToolbarListener;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.Prefs;
import com.valdaza.linearcolorbar.LinearColorBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileList {
	private static final String TAG = "FileList";

	/**
	 * Static, so it is shared by every instance; each new FileList replaces it with a Handler for
	 * its constructing thread, and FileLoader posts its UI updates through it.
	 */
	private static Handler      mHandler;
	private static Prefs        mPrefs;

	public  Context 			    mContext;
	public  ViewGroup           mRootView;
	private LinearLayout        mNavigatorBar;
	private HorizontalScrollView mNavBarScroller;
	private ListView            mListView;
	private GridView            mGridView;
  public  RelativeLayout      mFilterLayout;
  private LinearLayout        mButtonLayout;
  public  EditText            mFilter;
  private Button              mPositiveButton, mNegativeButton;
	private OnFileClickListener mOnFileClickListener;
	private OnFileLongClickListener mOnFileLongClickListener;
	private OnFileListExitListener mOnFileListExitListener;
  private FileListToolbar.OnToolbarItemClickListener mOnToolbarListener;
  public  FileListToolbar.ToolbarView mToolbarView;
  private FileListToolbar     mToolbar;
  public  FileListToolbar.ToolbarItem[] mMainToolbarItems;
  public  FileListToolbar.ToolbarItem[] mActionToolbarItems;
	public  Theme               mTheme;
	public  FileSorter          mSorter;
	public  FileLister          mFileLister;
  protected String            mDateFormat;
  public 	FileListAdapter     mAdapter;
	public 	String              mPath;
	public 	String              mHomeDirectory;
  public  FileSorter.SortTypes mSortType;
  protected boolean           mIsTabbedView;
  public  boolean             mIsUsingOutsideToolbar;
  public  boolean             mIsViewingZipArchive;
	public 	boolean             mIsViewingRarArchive;
	public 	boolean             mIsViewingTarArchive;
	public 	boolean             mMultiSelMode;
	public 	String              mZipFile;
	public 	String              mRarFile;
	public 	String              mTarFile;
	public 	String              mZipPath;
	public 	String              mRarPath;
	public 	String              mTarPath;
	private Drawable            mZipIcon;
	/**
	 * Compared in onBackPressed and onExit against "exit_on_first_attempt" and "never_exit"; any
	 * other value, such as the default "exit_on_second_attempt", makes the first back press at the
	 * top folder only show a toast.
	 */
	protected String            mOnBackPressedBehavior;
	/**
	 * When it equals mPath, a back press does not go to the parent folder and falls through to the
	 * exit logic instead.
	 */
	protected String            mLastDir;

  /**
   * Keys for saving history
   */
	public final static String    KEY_NEXT = "next", KEY_BACK = "back";

	/**
	 * History of where user navigated to. The map contains two lists. 1. The
	 * next history, which is a list of path saved when going forward "->". 2.
	 * The back history, which is a list of path saved when going backward "<-".
	 */
	public HashMap<String, HashMap<Integer, String>> mBrowsingHistory;
	
	/**
	 * List of files in current directory
	 */
	public 	List<FileInfo>      mFiles, mAllFiles, mSelFiles;

	/**
	 * The file that a pending Copy, Move, Extract or Create_Shortcut action works on; set by
	 * setActionButtons and read when the positive button is pressed.
	 */
	public 	FileInfo            mActionFile;

	/** Stores last position in list. */
	private HashMap<String, Integer> mListPositions;

  /** Action menu helper class. */
	public 	ToolbarHelper       mActionMenuHelper;

	public  boolean             mListFoldersFirst;

	/**
	 * mDoExit is set after a first back press at the top folder so that the next one exits;
	 * entering a folder, archive or database resets it to false.
	 */
	protected boolean           mDoExit,
                              mShowStorageBar,
                              mShowHiddenFiles,
                              mShowNavigationBar,
                              mEnableFastScroll,
                              mShowImageThumbnails,
                              mNavigationBarBrowsing,
                              mAddParentFolder,
                              mExploreDirectories,
                              mExploreFiles,
                              mExploreDatabaseFiles,
                              mExploreZipFiles,
                              mExploreRarFiles,
                              mExploreTarFiles;

  private TextView            mStorageChartLabel, mUsedStorageText, mFreeStorageText;

  private LinearLayout        mStorageLayout;
	public  FileView            mFileView;

  private LinearColorBar      mColorBar;

  /**
   * Created once in initializeVariables for the home directory and re-pointed with restat at each
   * mount that updateStorageUsage checks.
   */
  private StatFs              mStatFs;
	/**
	 * Hold the last byte counts shown as text, so the labels are reformatted only on change; -1
	 * marks that the bar was cleared.
	 */
	private long                mLastUsedStorage, mLastFreeStorage;

  /**
   * Runs the action stored as the positive button's tag by setActionButtons, using mPath as the
   * destination folder; the negative button only hides the buttons.
   */
  private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mPositiveButton) {
				// A null tag or one that is not a FileAction does nothing, so the buttons stay
				// visible.
				Object tag = v.getTag();
				if (tag != null && tag instanceof FileAction) {
          FileAction action = (FileAction) tag;
					if (action == FileAction.Copy) {
						hideActionButtons();
            // The copy keeps the source name, e.g. copying /sdcard/a.txt while in /data gives
            // /data/a.txt; the list only gains the entry when the copy reports success.
            File from = mActionFile.getFile();
            File to = new File(mPath, mActionFile.getFilename());
            CopyFile cf = new CopyFile(mContext, from, to);
            cf.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
              public void OnCopiedFile(boolean result, File file) {
                if (result) {
                  addFileToList(file.getAbsolutePath());
                }
              }
            });
						cf.copy();
					} else if (action == FileAction.Move) {
            hideActionButtons();
            File from = mActionFile.getFile();
            File to = new File(mPath, mActionFile.getFilename());
            MoveFile mf = new MoveFile(mContext, from, to);
            mf.setOnMovedListener(new MoveFile.OnMovedListener() {
              public void OnMoved(MoveFile mf_, boolean result, File from_, File to_) {
                if (result) {
                  // When the move overwrote an existing entry, that entry is already in the list,
                  // so only the source is removed.
                  if (!mf_.isOverwrite()) {
                    addFileToList(to_.getAbsolutePath());
                  }
                  deleteFileFromList(from_.getAbsolutePath());
                }
              }
            });
            // An existing target goes through the overwrite prompt instead of moving straight
            // away.
            if (FileUtils.fileExists(to.getAbsolutePath())) {
              mf.askOverwrite();
            } else {
              mf.move();
            }
          } else if (action == FileAction.Extract) {
						hideActionButtons();
						// Extracts into a new folder named after the archive without its extension
						// inside the current folder, e.g. backup.zip into mPath/backup; APK files
						// use the zip extractor and other types start nothing.
						File to = new File(mPath, FileUtils.getNameWithNoExtension(mActionFile.getFilename()));
            if (mActionFile.getFileType() == FileType.FileTypes.ZIP ||
                mActionFile.getFileType() == FileType.FileTypes.APK) {
						  new ExtractZip(FileList.this, mActionFile.getFile(), to).execute();
            } else if (mActionFile.getFileType() == FileType.FileTypes.TAR) {
              new ExtractTar(FileList.this, mActionFile.getFile(), to).execute();
            } else if (mActionFile.getFileType() == FileType.FileTypes.RAR) {
              new ExtractRar(FileList.this, mActionFile.getFile(), to).execute();
            }
					} else if (action == FileAction.Create_Shortcut) {
            hideActionButtons();
						File to = new File(mPath, mActionFile.getFilename());
            Shortcut sc = new Shortcut(FileList.this, mActionFile.getFile(), to);
            sc.create();
          } else if (action == FileAction.Copy_Multiple) {
            hideActionButtons();
            // Collects the File of each entry in mSelFiles and copies them all into the current
            // folder; each copied file is added to the list on success.
            File[] files = new File[mSelFiles.size()];
            for (int i = 0; i < mSelFiles.size(); i++) {
              files[i] = mSelFiles.get(i).getFile();
            }
            File to = new File(mPath);
            CopyFile cf = new CopyFile(mContext, files, to);
            cf.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
              public void OnCopiedFile(boolean result, File file) {
                if (result) {
                  addFileToList(file.getAbsolutePath());
                }
              }
            });
            cf.copy();
          } else if (action == FileAction.Move_Multiple) {
            hideActionButtons();
            File to = new File(mPath);
            // Unlike the single move, no overwrite check runs here before the move starts.
            MoveFile mf = new MoveFile(mContext, mSelFiles, to);
            mf.setOnMovedListener(new MoveFile.OnMovedListener() {
              public void OnMoved(MoveFile mf_, boolean result, File from_, File to_) {
                if (result) {
                  if (!mf_.isOverwrite()) {
                    addFileToList(to_.getAbsolutePath());
                  }
                  deleteFileFromList(from_.getAbsolutePath());
                }
              }
            });
            mf.move();
          }
				}
			} else if (v == mNegativeButton) {
			  hideActionButtons();
			}
		}
	};

	/**
	 * Shared by the ListView and GridView; the checks run in order, so ".." always goes back,
	 * multi-select toggles selection before anything else, and archive browsing takes precedence
	 * over directory and file handling.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			FileInfo fileInfo = mAdapter.getItem(position);
      // The parent entry acts exactly like a back press, so it also handles leaving an archive.
      if (fileInfo.getFilename().equals("..")) {
        onBackPressed();
      } else {
        if (mMultiSelMode) {
          fileInfo.setSelected(!fileInfo.isSelected());
          mAdapter.notifyDataSetChanged();
        } else if (mIsViewingZipArchive) {
          if (fileInfo.isDirectory()) {
            mZipPath = fileInfo.getPath();
            new ZipFileLoader(mZipFile, mZipPath).execute();
          } else {
            new ArchiveActions(mContext, mZipFile, fileInfo.getPath()).showDialog();
          }
        } else if (mIsViewingRarArchive) {
          if (fileInfo.isDirectory()) {
            mRarPath = fileInfo.getPath();
            new RarFileLoader(mRarFile, mRarPath).execute();
          } else {
            new ArchiveActions(mContext, mRarFile, fileInfo.getPath()).showDialog();
          }
        } else if (mIsViewingTarArchive) {
          if (fileInfo.isDirectory()) {
            mTarPath = fileInfo.getPath();
            new TarFileLoader(mTarFile, mTarPath).execute();
          } else {
            new ArchiveActions(mContext, mTarFile, fileInfo.getPath()).showDialog();
          }
        } else if (mExploreDirectories && fileInfo.isDirectory()) {
          mDoExit = false;
          new FileLoader().execute(fileInfo.getPath());
        } else if (mExploreFiles && !RootBrowser.mIsActionButtonsVisible) {
          switch (fileInfo.getFileType()) {
            case ZIP:
            case JAR:
              // A .zip or .jar name that FileUtils.isZipFile rejects breaks out and is passed to
              // the click listener like any other file.
              if (mExploreZipFiles && FileUtils.isZipFile(fileInfo.getPath())) {
                mZipIcon = fileInfo.getFileIcon();
                mIsViewingZipArchive = true;
                mZipFile = fileInfo.getPath();
                // Set path to /zip_file as default.
                mZipPath = "";
                // The position is saved under the archive's own folder so that leaving the archive
                // with a back press can restore it.
                saveListViewLocation(new File(mZipFile).getParent());
                new ZipFileLoader(mZipFile, mZipPath).execute();
                mDoExit = false;
                return;
              }
              break;
            case TAR:
              if (mExploreTarFiles) {
                mIsViewingTarArchive = true;
                mTarFile = fileInfo.getPath();
                // Set path to /tar_file as default.
                mTarPath = "";
                saveListViewLocation(new File(mTarFile).getParent());
                new TarFileLoader(mTarFile, mTarPath).execute();
                mDoExit = false;
                return;
              }
              break;
            case DATABASE:
              // Opens the database in TableListActivity, passing its path as the "database" extra.
              if (mExploreDatabaseFiles) {
                Intent intent = new Intent(mContext, TableListActivity.class);
                intent.putExtra("database", fileInfo.getPath());
                mContext.startActivity(intent);
                mDoExit = false;
                return;
              }
              break;
            case RAR:
              if (mExploreRarFiles) {
                mIsViewingRarArchive = true;
                mRarFile = fileInfo.getPath();
                // Set path to /rar_file as default.
                mRarPath = "";
                saveListViewLocation(new File(mRarFile).getParent());
                new RarFileLoader(mRarFile, mRarPath).execute();
                mDoExit = false;
                return;
              }
              break;
            default:
              break;
          }
          // Reached for every type that was not opened above, including archive types whose
          // explore preference is off.
          if (mOnFileClickListener != null) {
            mOnFileClickListener.onFileClicked(v, fileInfo);
          }
        } else if (mOnFileClickListener != null) {
          mOnFileClickListener.onFileClicked(v, fileInfo);
        }
      }
		}
	};

  /** Listener to handle long clicks on files in the list. */
  private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
    /**
     * Passes the long clicked file to the file long click listener, unless it
     * is the parent folder entry or an archive is being browsed.
     *
     * @param parent
     *      The AbsListView where the long click happened
     * @param v
     *      The view of the file that was long clicked on
     * @param position
     *      The position of the file long clicked on
     * @param id
     *      The row id of the item that was long clicked
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
      // Reads the entry from mFiles by position and only accepts long clicks outside archives and
      // on anything but ".."; returning false lets the view treat the press as a normal click.
      boolean result = false;
      FileInfo info = mFiles.get(position);
      if (!info.getFilename().equals("..") && isBrowsingRegularFiles()) {
        if (mOnFileLongClickListener != null) {
          mOnFileLongClickListener.onFileLongClick(v, info);
        }
        result = true;
      }
      return result;
    }
  };

	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Rebuilds the adapter's list from mAllFiles with a case-insensitive substring match while
		// the filter bar is visible, e.g. "doc" keeps "Documents" and "mydoc.txt"; an empty filter
		// keeps every entry.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mFilterLayout.getVisibility() == View.VISIBLE) {
        String filter = mFilter.getText().toString().toLowerCase();
        int length = filter.length();
        
        // The adapter's list is cleared in place, so mAllFiles is the only full copy of the folder
        // listing while a filter is active.
        List<FileInfo> files = mAdapter.getListItems();
        files.clear();
        for (FileInfo file : mAllFiles) {
          String filename = file.getFilename();
          if (length <= filename.length() && filename.toLowerCase().contains(filter)) {
            files.add(file);
          }
        }
        mAdapter.notifyDataSetChanged();
			}
		}
	};

  /** Constructor that requires a parent activity/context. */
  public FileList(Activity activity) {
      // Uses the root view of the activity's content area as the layout that holds the browser
      // widgets.
      this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
  }
	
	/**
	 * @param c
	 *            A context (usually an Activity context).
	 * @param rootView
	 *            This should be the layout where this file manager would be
	 *            added to.
	 */
	public FileList(Context c, ViewGroup rootView) {
		// Binds the shared handler to the thread running the constructor; FileLoader posts its UI
		// work here, so this should be the UI thread.
		mHandler = new Handler();
    mContext = c;
		mRootView = rootView;
		// Preferences come first because initializeVariables needs the sort type, date format and
		// home directory, and setupViews needs the file view and bar flags.
		loadPreferences();
		loadWidgets();
		initializeVariables();
    setupViews();
	}
	
	/**
	 * Turns an absolute-looking breadcrumb path into an inner archive path by dropping one leading
	 * slash, e.g. "/a/b/" gives "a/b/"; paths without a leading slash are returned unchanged.
	 */
	public static final String getArchivePath(String from) {
		return from.startsWith("/") ? from.replaceFirst("/", "") : from;
	}

	/**
	 * Initializes the variables in this class.
	 */
	private void initializeVariables() {
    mAdapter = new FileListAdapter(this);
		mSorter = new FileSorter(mSortType, mListFoldersFirst);
		mListPositions = new HashMap<String, Integer>();
		mFiles = new ArrayList<FileInfo>();
    mAllFiles = new ArrayList<FileInfo>();
    mSelFiles = new ArrayList<FileInfo>();
		mFileLister = new FileLister(mContext, mDateFormat);
    mToolbar = new FileListToolbar(this);
    // StatFs needs a real path here; updateStorageUsage re-points it with restat at the mount of
    // the current folder.
    mStatFs = new StatFs(mHomeDirectory);
    mActionMenuHelper = new ToolbarHelper(this);
    mOnToolbarListener = new ToolbarListener();
    mBrowsingHistory = new HashMap<String, HashMap<Integer, String>>();
	}

	/**
	 * Gets the widgets in the layout.
	 */
	private void loadWidgets() {
		mNavBarScroller = (HorizontalScrollView) mRootView.findViewById(R.id.navigation_bar_hsv);
		mNavigatorBar = (LinearLayout) mRootView.findViewById(R.id.navigation_bar);
		mListView = (ListView) mRootView.findViewById(R.id.listview);
    mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		mColorBar = (LinearColorBar) mRootView.findViewById(R.id.storage_color_bar);
		mStorageLayout = (LinearLayout) mRootView.findViewById(R.id.linear_colorbar);
		mStorageChartLabel = (TextView) mRootView.findViewById(R.id.storageChartLabel);
    mUsedStorageText = (TextView) mRootView.findViewById(R.id.usedStorageText);
    mFreeStorageText = (TextView) mRootView.findViewById(R.id.freeStorageText);
		mFilterLayout = (RelativeLayout) mRootView.findViewById(R.id.filter);
		mFilter = (EditText) mRootView.findViewById(R.id.et_filter);
		mButtonLayout = (LinearLayout) mRootView.findViewById(R.id.btns);
		mPositiveButton = (Button) mRootView.findViewById(R.id.positive_button);
		mNegativeButton = (Button) mRootView.findViewById(R.id.negative_button);
	}

	/**
	 * Removes entries whose File is hidden; entries with a null File are kept.
	 */
	private void removeHiddenFiles(List<FileInfo> files) {
		Iterator<FileInfo> iter = files.iterator();
		while (iter.hasNext()) {
			FileInfo fileInfo = (FileInfo) iter.next();
			File file = fileInfo.getFile();
			if (file != null && file.isHidden()) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Saves the new path to the browsing history. (Usually occurs when a folder
	 * is selected)
	 * 
	 * @param history
	 *            This is either 'back' or 'next' history.
	 */
	private void saveToHistory(String history, String path) {
		// The two maps work as stacks keyed 0..size-1, so size()-1 is always the top entry.
		HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
		HashMap<Integer, String> nextHistory = getHistory(KEY_NEXT);
		// A new visit is pushed on the back stack; if it matches the top of the next stack it is a
		// forward step and that top is popped, otherwise any forward history is dropped. An empty
		// next stack returns null for key -1, and nothing changes.
		if (history.equals(KEY_BACK)) {
			backHistory.put(backHistory.size(), path);
			final String s = nextHistory.get(nextHistory.size() - 1);
			if (s != null) {
				if (s.equals(path)) {
					nextHistory.remove(nextHistory.size() - 1);
				} else {
					nextHistory.clear();
				}
			}
		} else if (history.equals(KEY_NEXT)) {
			// Going back moves the current path onto the next stack and pops it from the back
			// stack. E.g. back {0:/, 1:/a, 2:/a/b}, current /a/b: back becomes {0:/, 1:/a} and
			// next becomes {0:/a/b}.
			nextHistory.put(nextHistory.size(), path);
			backHistory.remove(backHistory.size() - 1);
		}
	}

	/**
	 * Restores the ListView position to a previously saved position.
	 * 
	 * @param parent
	 *            Should be the new file's parent folder
	 * @return True if a previous position is found.
	 */
	private boolean scrollToLastLocation(String parent) {
		// Restores the first visible position saved under parent by saveListViewLocation, or
		// scrolls to the top when none was saved; returns whether a saved position was found.
		boolean hasLastpos = false;
		final Object obj = mListPositions.get(parent);
		if (obj != null) {
			scrollToPosition((Integer) obj);
			hasLastpos = true;
		} else {
			scrollToPosition(0);
		}
		return hasLastpos;
	}
	
	private void scrollToPosition(final int position) {
		// Focus is cleared first, and the selection is set again after 100 ms so that a layout
		// pass right after the data change does not reset the scroll.
		switch (mFileView) {
		  case SIMPLE_GRIDVIEW:
		    mGridView.clearFocus();
        // Scroll after a slight delay so it is not overridden.
        mGridView.postDelayed(new Runnable() {
          public void run() {
            mGridView.setSelection(position);
          }
        }, 100);
        break;
			default:
	      mListView.clearFocus();
        mListView.setSelectionFromTop(position, 0);
    		// Scroll after a slight delay so it is not overridden.
    		mListView.postDelayed(new Runnable() {
    			public void run() {
    				mListView.setSelection(position);
    			}
    		}, 100);
		}
	}

	/**
	 * This adds the directory buttons to the navigation_bar layout. Clicking on
	 * these buttons will navigate the user to the respective directory.
	 * 
	 * @param filePath
	 *            The path to set buttons for
	 */
	private void setDirectoryButtons(String filePath) {
		// Rebuilds the breadcrumb bar with one button per path segment; each button's tag is the
		// cumulative path ending in "/", and clicking it calls openPath with that tag.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNavigatorBar.removeAllViews();
    // A path built as "/" plus an absolute path can start with "//"; one slash is dropped so the
    // split yields a single empty root segment.
    if (filePath.startsWith("//")) {
      filePath = filePath.replaceFirst("/", "");
    }
		// Split to have each individual folder on a different string
		String[] names = filePath.split(File.separator);
		String tmp = "";
    // Splitting "/" alone gives an empty array because Java drops trailing empty strings, so a
    // single root segment is put back.
    if (names.length == 0) {
      names = new String[] { "" };
    }
		// Loops through each string
		for (String name : names) {
			// Navigation button object
			View v = inflater.inflate(R.layout.fb_folder_path, mNavigatorBar, false);
			TextView txt = (TextView) v.findViewById(R.id.folder_name);
			ImageView img = (ImageView) v.findViewById(R.id.fb_home);
			tmp += name + "/";
			// If the file is the root directory, use home image. If not, use
			// file name
			if (name.equals("")) {
				if (mIsViewingZipArchive) {
					if (mZipIcon != null) {
						img.setImageDrawable(mZipIcon);
					} else {
						img.setImageResource(R.drawable.fb_zip);
					}
				} else if (mIsViewingRarArchive) {
					img.setImageResource(R.drawable.fb_rar);
				} else if (mIsViewingTarArchive) {
					img.setImageResource(R.drawable.fb_tar);
				} else {
					img.setImageResource(R.drawable.fb_home);
				}
				txt.setVisibility(View.GONE);
			} else {
				// Known folder types get a folder icon next to the name; other folders show the
				// name alone.
				FileType.Directories dir = FileType.getDirectoryType(tmp);
				int icon = -1;
				switch (dir) {
				case EXTERNAL_STORAGE_DIR:
					icon = R.drawable.fb_sdcard;
					break;
				case DOWNLOAD_DIR:
					icon = R.drawable.fb_download_folder;
					break;
				case PICTURE_DIR:
					icon = R.drawable.fb_pic_folder;
					break;
				case MUSIC_DIR:
					icon = R.drawable.fb_audio_folder;
					break;
				case VIDEO_DIR:
					icon = R.drawable.fb_video_folder;
					break;
				case FONT_DIR:
					icon = R.drawable.fb_font_folder;
					break;
				case SYSTEM_DIR:
					icon = R.drawable.fb_system_folder;
					break;
				default:
					break;
				}
				if (icon != -1) {
					img.setImageResource(icon);
				} else {
					img.setVisibility(View.GONE);
				}
				txt.setText(name);
			}
			// Tag will be used to recognize which button was pressed.
			v.setTag(tmp);
			v.setClickable(true);
			// mNavigationBarBrowsing is always true after loadPreferences, so every button gets
			// the listener.
			if (mNavigationBarBrowsing) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (view.isSoundEffectsEnabled())
							view.playSoundEffect(SoundEffectConstants.CLICK);
						String clickedPath = (String) view.getTag();
						openPath(clickedPath);
					}
				});
			}
			mNavigatorBar.addView(v);
		}
		// Scrolls to the right end after a delay, once the new buttons are laid out, so the
		// deepest folder stays in view.
		mNavBarScroller.postDelayed(new Runnable() {
			public void run() {
				mNavBarScroller.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * This sets some required values to make this file manager work. This
	 * should be called after the preferences has been loaded.
	 */
	private void setupViews() {
		// Both history stacks must exist before any FileLoader runs, because saveToHistory reads
		// them unconditionally.
		mBrowsingHistory.put(KEY_NEXT, new HashMap<Integer, String>());
		mBrowsingHistory.put(KEY_BACK, new HashMap<Integer, String>());
    mFileLister.setAddParent(mAddParentFolder);
    // Both views share one adapter and one set of listeners, so switching between list and grid
    // needs no data reload.
    mAdapter.setListItems(mFiles);
		mListView.setAdapter(mAdapter);
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
    mGridView.setOnItemLongClickListener(mOnItemLongClickListener);
		mListView.setFastScrollEnabled(mEnableFastScroll);
    mGridView.setFastScrollEnabled(mEnableFastScroll);
		mFilter.addTextChangedListener(mFilterTextWatcher);
		mPositiveButton.setOnClickListener(mOnButtonClickListener);
		mNegativeButton.setOnClickListener(mOnButtonClickListener);
		// Applies the initial bar visibility and view mode read by loadPreferences.
		setNavigationBar(mShowNavigationBar);
		setFileView(mFileView);
	}

	/**
	 * Splits the storage bar of the mount holding the current folder into used-by-others,
	 * used-by-listed-files and free space, and updates the used and free labels; it hides the bar
	 * when the total size is unknown.
	 */
	private void updateStorageUsage() {
		long usedAvailRatio = 0, appUsedRatio = 0, availableRatio = 0;
		long availableSpace = 0, totalSpace = 0, appUsedSpace = 0;
		
		CharSequence label = null;
		String mountPoint = null;
		// Symlinks are resolved so that the mount lookup matches the real location; on IOException
		// the raw path is used.
		String canonicalPath = mPath;
		try {
		  canonicalPath = new File(mPath).getCanonicalPath();
		} catch (IOException e) {
		}
		// Without a matching mount point the total stays 0 and the bar is hidden below.
		Remounter.Mount mount = Remounter.getMountFromPath(canonicalPath);
		if (mount != null) {
		  mountPoint = mount.mountPoint;
		}
		if (mountPoint != null) {
		  try {
		    // An invalid mount point for StatFs leaves the bar exactly as it was and returns.
		    mStatFs.restat(mountPoint);
		  } catch (IllegalArgumentException e) {
		    Log.d(TAG, e.getLocalizedMessage());
		    return;
		  }
      try {
        // The block count is cast to long before multiplying so large volumes do not overflow int,
        // e.g. 2,000,000 blocks of 4096 bytes is about 8.2e9 bytes.
        totalSpace = (long) mStatFs.getBlockCount() * mStatFs.getBlockSize();
        availableSpace = (long) mStatFs.getAvailableBlocks() * mStatFs.getBlockSize();
      } catch (IllegalArgumentException e) {}
  		// Get storage type and size
  		if (mountPoint.equals(Constants.EXTERNAL_STORAGE) ||
  			  mountPoint.equals("/mnt/sdcard-ext") ||
          mountPoint.equals("/storage/sdcard0")) {
  			label = mContext.getString(R.string.tv_storage_label_sd);
  		} else if (mountPoint.equals("/system")) {
  			label = mContext.getString(R.string.tv_storage_label_system);
  		} else if (mountPoint.equals("/data")) {
  			label = mContext.getString(R.string.tv_storage_label_internal);
  		} else {
  		  label = mountPoint;
  		}
  		// Sum the sizes of the listed files
  		for (FileInfo info : mFiles) {
          // Only the files of the current folder listing are summed, which is the middle segment
          // of the bar.
          appUsedSpace += info.getFileSize();
      }
		}
		// Make changes only if total space is known, so that the storage bar label will show.
		if (totalSpace > 0) {
			// Sets the storage bar label if its type has been determined
			if (label != null) {
				// The label is the storage type name for the known mounts and the raw mount point
				// otherwise.
				mStorageChartLabel.setText(label);
			}
			// E.g. total 100, free 40 and listed files 10 give ratios 0.5, 0.1 and 0.4.
			usedAvailRatio = totalSpace - availableSpace - appUsedSpace;
      availableRatio = availableSpace;
      appUsedRatio = appUsedSpace;
			mColorBar.setRatios((float) usedAvailRatio / totalSpace,
                          (float) appUsedRatio / totalSpace,
                          (float) availableRatio / totalSpace);
      // The used label counts all non-free space, e.g. 60 in the example above, listed files
      // included.
      long calculatedRatio = totalSpace - availableSpace;
      if (mLastUsedStorage != calculatedRatio) {
        mLastUsedStorage = calculatedRatio;
        // Short formatting is chosen only on API level 5 and above.
        if (Build.VERSION.SDK_INT >= 5) {
          String txt = Formatter.formatShortFileSize(mContext, calculatedRatio);
          mUsedStorageText.setText(mContext.getString(R.string.tv_used, txt));
        } else {
          String txt = Formatter.formatFileSize(mContext, calculatedRatio);
          mUsedStorageText.setText(mContext.getString(R.string.tv_used, txt));
        }
      }
      if (mLastFreeStorage != availableSpace) {
        mLastFreeStorage = availableSpace;
        if (Build.VERSION.SDK_INT >= 5) {
          String txt = Formatter.formatShortFileSize(mContext, availableSpace);
          mFreeStorageText.setText(mContext.getString(R.string.tv_free, txt));
        } else {
          String txt = Formatter.formatFileSize(mContext, availableSpace);
          mFreeStorageText.setText(mContext.getString(R.string.tv_free, txt));
        }
      }
      // Slides the bar in only when it is not already visible, so repeated updates do not replay
      // the animation.
      if (mStorageLayout.getVisibility() != View.VISIBLE) {
        Animation sliderUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        mStorageLayout.startAnimation(sliderUp);
        mStorageLayout.setVisibility(View.VISIBLE);
      }
		} else {
			// The -1 markers ensure the labels are cleared once and are reformatted when a size is
			// known again.
			if (mStorageLayout.getVisibility() != View.GONE) {
			  Animation sliderDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
				mStorageLayout.startAnimation(sliderDown);
				mStorageLayout.setVisibility(View.GONE);
			}
			mColorBar.setRatios(0, 0, 0);
      if (mLastUsedStorage != -1) {
        mLastUsedStorage = -1;
        mUsedStorageText.setText("");
      }
      if (mLastFreeStorage != -1) {
        mLastFreeStorage = -1;
        mFreeStorageText.setText("");
      }
		}
	}

	/**
	 * Adds a file or directory to the current list
	 * 
	 * @param filePath
	 *            file/directory path
	 */
	public boolean addFileToList(String filePath) {
    // In a tabbed view the call goes to the RootBrowser instance when it exists, and this list is
    // left untouched.
    if (mIsTabbedView) {
      RootBrowser rootBrowser = RootBrowser.getRootBrowser();
      if (rootBrowser != null) {
        rootBrowser.addFileToList(filePath);
        return true;
      }
    }
		// Adds the file only when its parent equals mPath; a root-level file has a null parent,
		// which is treated as "/".
		FileInfo fileInfo = mFileLister.getFileInfo(filePath);
    if (fileInfo != null) {
      String parent = fileInfo.getFile().getParent();
      if (parent == null) {
        parent = "/";
      }
      // Only add the file to this list if parent matches
  		if (parent.equals(mPath)) {
  			
  			// A path already in the visible list is not added twice and the method returns false.
  			boolean uniquePath = true;
  			List<FileInfo> list = mAdapter.getListItems();
  			for (FileInfo fi : list) {
  				if (fi.getPath().equals(filePath)) {
  					uniquePath = false;
  					break;
  				}
  			}
  			
  			if (uniquePath) {
  	      list.add(fileInfo);
  	      mSorter.sort(list);
  	      // Any older copy in mAllFiles is replaced, so the filter source ends with exactly one
  	      // entry for the path; both lists are kept sorted.
  	      Iterator<FileInfo> allIter = mAllFiles.iterator();
  	      while (allIter.hasNext()) {
  	        if (allIter.next().getPath().equals(filePath)) {
  	          allIter.remove();
  	        }
  	      }
  	      mAllFiles.add(fileInfo);
  	      mSorter.sort(mAllFiles);
  	      mAdapter.notifyDataSetChanged();
  	      return true;
  			}
  		} else {
  			// Files outside the folder shown are only logged, and false is returned.
  			Log.i(TAG, parent + " != " + mPath);
  		}
    } else {
      Log.i(TAG, "Failed getting file info for " + filePath);
    }
    return false;
	}

	/**
	 * Deletes a file or directory from the current list.
	 * 
	 * @param filePath
	 *            file/directory path.
	 */
	public boolean deleteFileFromList(String filePath) {
    // Tabbed views delegate to the RootBrowser instance when one exists, as in addFileToList.
    if (mIsTabbedView) {
      RootBrowser rootBrowser = RootBrowser.getRootBrowser();
      if (rootBrowser != null) {
        rootBrowser.deleteFileFromList(filePath);
        return true;
      }
    }
    // Every match is removed from the unfiltered list, but only the first match in the visible
    // list; true is returned only when the visible list had the path.
    Iterator<FileInfo> allIter = mAllFiles.iterator();
    while (allIter.hasNext()) {
      if (allIter.next().getPath().equals(filePath)) {
        allIter.remove();
      }
    }
    List<FileInfo> list = mAdapter.getListItems();
    Iterator<FileInfo> iter = list.iterator();
    while (iter.hasNext()) {
      FileInfo fi = iter.next();
      if (fi.getPath().equals(filePath)) {
        iter.remove();
        mAdapter.notifyDataSetChanged();
        return true;
      }
    }
    return false;
	}

	/**
	 * This checks which view is visible then return the respective FileManager
	 * path set.
	 * 
	 * @return Path
	 */
	public String getCurrentPath() {
		// Inside an archive this is the inner path, such as "" for the archive root or "dir/sub/",
		// not a file system path.
		return mIsViewingZipArchive ? mZipPath : mIsViewingRarArchive ? mRarPath : mIsViewingTarArchive ? mTarPath : mPath;
	}

	/**
	 * Gets the list of history for either 'back' or 'next'.
	 * 
	 * @param history
	 *            Use KEY_BACK or KEY_NEXT
	 * @return A list of String to indicate path history.
	 */
	public HashMap<Integer, String> getHistory(String history) {
		return mBrowsingHistory.get(history);
	}

  /**
   * Converts getSelectedFiles to a File array in the same order.
   */
  public File[] getSelFiles() {
    List<FileInfo> list = getSelectedFiles();
    int x = list.size();
    File[] files = new File[x];
    for (int i = 0; i < x; i++) {
      files[i] = list.get(i).getFile();
    }
    return files;
  }
  
  /**
   * Only entries in the adapter's current list count, so selected files hidden by the filter are
   * left out.
   */
  public List<FileInfo> getSelectedFiles() {
    List<FileInfo> files = new ArrayList<FileInfo>();
    List<FileInfo> list = mAdapter.getListItems();
    for (FileInfo f : list) {
      if (f.isSelected()) {
        files.add(f);
      }
    }
    return files;
  }

	/**
	 * Goes back a folder from the history if there is.
	 */
	public void goBackFromHistory() {
		// Back history only works outside archives; the target is the second entry from the top,
		// because the top is the folder being shown.
		if (isBrowsingRegularFiles()) {
			final HashMap<Integer, String> backHistory = getHistory(KEY_BACK);
			String goTo = backHistory.get(backHistory.size() - 2);
			if (goTo != null) {
				// The current folder is moved onto the next stack before loading; the loader skips
				// saving history so the back stack is not pushed again.
				saveToHistory(KEY_NEXT, mPath);
				FileLoader loader = new FileLoader(false, true);
        loader.setSaveHistory(false);
        loader.execute(goTo);
			}
		}
	}

	/**
	 * Goes forward a folder from the history if there is.
	 */
	public void goForwardFromHistory() {
		if (isBrowsingRegularFiles()) {
			final HashMap<Integer, String> nextHistory = getHistory(KEY_NEXT);
			// The top of the next stack is loaded with a history-saving FileLoader, whose
			// saveToHistory call pops that same entry because it matches the path.
			String goTo = nextHistory.get(nextHistory.size() - 1);
			if (goTo != null) {
				listFiles(goTo);
			}
		}
	}

	/**
	 * Hides the action buttons that were displayed at the bottom of the layout
	 */
	public void hideActionButtons() {
	  // When an outside toolbar is used, the RootBrowser hides its own buttons and the local bar
	  // is not touched.
	  if (mIsUsingOutsideToolbar) {
	    RootBrowser rootBrowser = RootBrowser.getRootBrowser();
	    if (rootBrowser != null) {
	      rootBrowser.hideActionButtons();
	      return;
	    }
	  }
		// The layout is set GONE only when the slide-out animation ends, so the buttons stay
		// visible while it plays.
		Animation slider = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
		slider.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				mButtonLayout.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationStart(Animation animation) { }
		});
		mButtonLayout.startAnimation(slider);
		// Labels are cleared immediately; the tag keeps the last FileAction until setActionButtons
		// replaces it.
		mPositiveButton.setText("");
		mNegativeButton.setText("");
	}

	/**
	 * Determines if user is accessing a file in file system or inside a
	 * compressed file
	 * 
	 * @return true if user is currently looking at files and not inside
	 *         compressed files.
	 */
	public boolean isBrowsingRegularFiles() {
		// True only when none of the three archive flags is set.
		return !mIsViewingZipArchive && !mIsViewingRarArchive && !mIsViewingTarArchive;
	}

	/**
	 * Lists files in home directory.
	 */
	public void listFiles() {
		// Goes through a default FileLoader, so the home folder is pushed onto the back history.
		listFiles(mHomeDirectory);
	}
	
	/**
	 * Lists files in a directory.
	 * 
	 * @param path
	 *            Path to list files from.
	 */
	public void listFiles(String path) {
		new FileLoader().execute(path);
	}
	
	/**
	 * Returns the list view to default view.
	 */
	public void loadDefaultList() {
		// Installs the default bottom toolbar, opens APKs and scripts in their dialogs, sends
		// other files to the generic opener and long clicks to the long-click dialog, then lists
		// the home folder.
		setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, mMainToolbarItems);
		setOnFileClickListener(new OnFileClickListener() {
			public void onFileClicked(View v, FileInfo file) {
				if (file.getFileType() == FileType.FileTypes.APK) {
					new APKhandler(FileList.this, file).showDialog();
				} else if (file.getFileType() == FileType.FileTypes.SCRIPT) {
					new ScriptHandler(mContext, file).showDialog();
				} else {
					new OpenFileActions(mContext).openFile(file);
				}
			}
		});
    setOnFileLongClickListener(new OnFileLongClickListener() {
      public void onFileLongClick(View view, FileInfo file) {
        new LongClickDialog(FileList.this, file).create().show();
      }
    });
		listFiles();
	}

	/**
	 * Loads file manager's preferences
	 */
	public void loadPreferences() {
		// Everything below is read fresh on each call, so reloadPreferences picks up changes; each
		// default is the second argument.
		mPrefs = new Prefs(mContext);
		mDateFormat = mPrefs.getDateFormat();
		mFileView = mPrefs.getFileView();
		mSortType = mPrefs.getSortType();
    mToolbarView = mPrefs.getToolbarView();
		mOnBackPressedBehavior = mPrefs.getString("fb_on_back_pressed_behavior", "exit_on_second_attempt");
		mAddParentFolder = mPrefs.getBoolean("fb_add_parent_folder", true);
		mExploreDirectories = mPrefs.getBoolean("fb_explore_directories", true);
		mExploreFiles = mPrefs.getBoolean("fb_explore_files", true);
		mExploreDatabaseFiles = mPrefs.getBoolean("fb_explore_database_files", true);
		mExploreZipFiles = mPrefs.getBoolean("fb_explore_zip_files", true);
		mExploreRarFiles = mPrefs.getBoolean("fb_explore_rar_files", true);
		mExploreTarFiles = mPrefs.getBoolean("fb_explore_tar_files", true);
		mShowStorageBar = mPrefs.getBoolean("fb_show_storage_bar", false);
		mShowNavigationBar = mPrefs.getBoolean("fb_show_navigation_bar", true);
		mEnableFastScroll = mPrefs.getBoolean("fb_enable_fast_scroll", true);
		mShowImageThumbnails = mPrefs.getBoolean("fb_show_image_thumbnails", true);
    mHomeDirectory = mPrefs.getString("fb_home_directory", "/");
		mListFoldersFirst = mPrefs.getBoolean("fb_list_folders_first", true);
		mShowHiddenFiles = mPrefs.getBoolean("fb_show_hidden_files", true);

    // These values are fixed in code and do not come from the stored preferences.
    mNavigationBarBrowsing = true;
    mMainToolbarItems = Constants.MAIN_TOOLBAR_ITEMS;
    mActionToolbarItems = Constants.ACTION_TOOLBAR_ITEMS;

    mTheme = Theme.Dark_Theme;
	}

	/**
	 * Goes up one level inside an archive, leaves the archive at its root, goes to the parent
	 * folder on disk, or at the top runs the exit rule set by mOnBackPressedBehavior.
	 */
	public void onBackPressed() {
    File curDir = new File(mPath);
    String parent = curDir.getParent();
		if (mIsViewingZipArchive) {
			// The inner path is treated as absolute to find its parent: "a/b/" gives "/a" and
			// becomes "a/"; "a/" gives "/" and becomes the root ""; "" gives null, which leaves
			// the archive.
			mZipPath = new File("/" + mZipPath).getParent();
			if (mZipPath == null) {
				mIsViewingZipArchive = false;
				// Leaving the archive reloads the folder that holds it without saving history,
				// restoring the position saved when the archive was opened.
				new FileLoader(false, true).execute(new File(mZipFile).getParent());
			} else {
				mZipPath = mZipPath.replaceFirst("/", "");
				if (!mZipPath.equals("")) {
					mZipPath = mZipPath + "/";
				}
				new ZipFileLoader(mZipFile, mZipPath).execute();
			}
		} else if (mIsViewingRarArchive) {
			mRarPath = new File("/" + mRarPath).getParent();
			if (mRarPath == null) {
				mIsViewingRarArchive = false;
				new FileLoader(false, true).execute(new File(mRarFile).getParent());
			} else {
				mRarPath = mRarPath.replaceFirst("/", "");
				if (!mRarPath.equals("")) {
					mRarPath = mRarPath + "/";
				}
				new RarFileLoader(mRarFile, mRarPath).execute();
			}
		} else if (mIsViewingTarArchive) {
			mTarPath = new File("/" + mTarPath).getParent();
			if (mTarPath == null) {
				mIsViewingTarArchive = false;
				new FileLoader(false, true).execute(new File(mTarFile).getParent());
			} else {
				mTarPath = mTarPath.replaceFirst("/", "");
				if (!mTarPath.equals("")) {
					mTarPath = mTarPath + "/";
				}
				new TarFileLoader(mTarFile, mTarPath).execute();
			}
		} else if (parent != null && ((mLastDir == null || !mLastDir.equals(mPath)))) {
			new FileLoader(false, true).execute(parent);
		} else if (mOnBackPressedBehavior.equals("exit_on_first_attempt") || mDoExit) {
			onExit(false);
    } else {
      Toast.makeText(mContext, mContext.getString(R.string.tst_on_back_pressed), Toast.LENGTH_LONG).show();
      mDoExit = true;
    }
	}

	public void onDestroy() {
	}

  /**
   * A registered exit listener takes full control; otherwise an Activity context is finished
   * unless the behavior is "never_exit" and force is false.
   */
  public void onExit(boolean force) {
    if (mOnFileListExitListener != null) {
      mOnFileListExitListener.onFileListExit();
    } else {
      if (!mOnBackPressedBehavior.equals("never_exit") || force) {
        if (mContext instanceof Activity) {
          ((Activity) mContext).finish();
        }
      }
    }
  }

	/**
	 * Clears both static reload flags that onRestart checks, so the reload is not repeated.
	 */
	public void onPreferencesReloaded() {
		RootBrowserPrefs.sReloadPreferences = false;
		RootBrowserPrefs.sReloadFiles = false;
	}

	/**
	 * Reloads the preferences only when the static flag is set, and relists files only when the
	 * files flag is also set.
	 */
	public void onRestart() {
		if (RootBrowserPrefs.sReloadPreferences) {
			reloadPreferences(RootBrowserPrefs.sReloadFiles);
		}
	}

	/**
	 * Used by the breadcrumb buttons and reloads; inside an archive the path becomes an inner
	 * path, otherwise a trailing slash is dropped, e.g. "/sdcard/" becomes "/sdcard" while "/"
	 * stays "/".
	 */
	public void openPath(String path) {
		if (mIsViewingZipArchive) {
			mZipPath = getArchivePath(path);
			new ZipFileLoader(mZipFile, mZipPath).execute();
		} else if (mIsViewingRarArchive) {
			mRarPath = getArchivePath(path);
			new RarFileLoader(mRarFile, mRarPath).execute();
		} else if (mIsViewingTarArchive) {
			mTarPath = getArchivePath(path);
			new TarFileLoader(mTarFile, mTarPath).execute();
		} else {
		  new FileLoader(false, true).execute(path.length() > 1 && path.endsWith("/")
		      ? path.substring(0, path.length() - 1) : path);
		}
	}

	/**
	 * Enters a zip the same way a click does, but does nothing when zip exploring is off or the
	 * file fails FileUtils.isZipFile.
	 */
	public void openZip(FileInfo fileInfo) {
		if (mExploreZipFiles && FileUtils.isZipFile(fileInfo.getPath())) {
			mZipIcon = fileInfo.getFileIcon();
			mIsViewingZipArchive = true;
			mZipFile = fileInfo.getPath();
			mZipPath = "";
			saveListViewLocation(new File(mZipFile).getParent());
			new ZipFileLoader(mZipFile, mZipPath).execute();
			mDoExit = false;
		}
	}

	/**
	 * Reloads the file manager's preferences and list layout.
	 * 
	 * @param reloadFiles
	 *            Lists the current path again if set to true
	 */
	public void reloadPreferences(boolean reloadFiles) {
		// Get the new prefs
		loadPreferences();
    // A new lister is needed because the date format is passed only to its constructor.
    mFileLister = new FileLister(mContext, mDateFormat);
		mFileLister.setAddParent(mAddParentFolder);
		setFileView(mFileView);
		setSortType(mSortType);
		setNavigationBar(mShowNavigationBar);
		mListView.setFastScrollEnabled(mEnableFastScroll);
		mGridView.setFastScrollEnabled(mEnableFastScroll);
		// Updates the storage bar to show or not show based on the prefs
		if (mShowStorageBar)
			updateStorageUsage();
		else {
			// Plays the slide-down animation and hides the bar on every reload while the storage
			// bar is off.
			Animation sliderDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
			mStorageLayout.startAnimation(sliderDown);
			mStorageLayout.setVisibility(View.GONE);
		}
		// Lists the current path again if requested.
		if (reloadFiles)
			openPath(getCurrentPath());
	}

	/**
	 * Saves the list position in HashMap mListPositions.
	 * 
	 * @param parent
	 *            Parent Folder to save position.
	 */
	public void saveListViewLocation(String parent) {
		// Stores the first visible position of whichever view is active under the given folder
		// key, overwriting any earlier value.
		int position = 0;
		switch (mFileView) {
      case SIMPLE_GRIDVIEW:
        position = mGridView.getFirstVisiblePosition();
        break;
      default:
        position = mListView.getFirstVisiblePosition();
        break;
    }
		mListPositions.put(parent, position);
	}

  /**
   * Selects every entry in the adapter's list except "..", so filtered-out entries are unaffected.
   */
  public void selectAll() {
    List<FileInfo> list = mAdapter.getListItems();
    for (FileInfo f : list) {
      if (!f.getFilename().equals("..")) {
        f.setSelected(true);
      }
    }
    mAdapter.notifyDataSetChanged();
  }
	
	/**
	 * Sets the action buttons to be shown at the bottom of the layout.
	 * 
	 * @param labels
	 * @param fileInfo
	 * @param fileAction
	 */
	public void setActionButtons(String[] labels, FileInfo fileInfo, FileAction fileAction) {
    // With an outside toolbar the RootBrowser shows the buttons, and mActionFile and the local tag
    // are not set.
    if (mIsUsingOutsideToolbar) {
      RootBrowser rootBrowser = RootBrowser.getRootBrowser();
      if (rootBrowser != null) {
        rootBrowser.setActionButtons(labels, fileInfo, fileAction);
        return;
      }
    }
		// labels must hold at least two strings: index 0 labels the positive button and index 1
		// the negative.
		mActionFile = fileInfo;
		mPositiveButton.setText(labels[0]);
		mNegativeButton.setText(labels[1]);
		// The FileAction is kept as the positive button's tag, which mOnButtonClickListener reads
		// to decide what to run.
		mPositiveButton.setTag(fileAction);
		// The slide-in animation plays only when the bar was hidden.
		if (mButtonLayout.getVisibility() != View.VISIBLE) {
			mButtonLayout.setVisibility(View.VISIBLE);
			Animation slider = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
			mButtonLayout.startAnimation(slider);
		}
	}
	
	/**
	 * This sets the current view of the file manager.
	 * 
	 * @param fileView
	 *            One of DETAILED_LISTVIEW, SIMPLE_LISTVIEW or SIMPLE_GRIDVIEW
	 */
	public void setFileView(FileView fileView) {
		// The adapter is notified first so rows are redrawn for the new mode; both list modes use
		// the ListView, and only SIMPLE_GRIDVIEW switches to the GridView.
		mFileView = fileView;
		mAdapter.notifyDataSetChanged();
		switch (fileView) {
		  case DETAILED_LISTVIEW:
        mGridView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        break;
			case SIMPLE_LISTVIEW:
			  mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				break;
			case SIMPLE_GRIDVIEW:
			  mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				break;
		}
	}

  /**
   * When true, addFileToList and deleteFileFromList send their work to the RootBrowser instead of
   * this list.
   */
  public void setIsTabbedView(boolean value) {
    mIsTabbedView = value;
  }
  
  /**
   * When true, action buttons and the multi-select toolbar are handled by the RootBrowser or shown
   * on demand.
   */
  public void setIsUsingOutsideToolbar(boolean value) {
    mIsUsingOutsideToolbar = value;
  }
  
	/**
	 * Ignored inside archives; turning it off clears every selection in the adapter's list and
	 * restores the main toolbar items, turning it on shows the action items.
	 */
	public void setMultiSelMode(boolean mode) {
		if (isBrowsingRegularFiles()) {
			mMultiSelMode = mode;
			if (!mMultiSelMode) {
        if (mIsUsingOutsideToolbar) {
          mToolbar.setView(FileListToolbar.ToolbarView.GONE);
        }
        mToolbar.setToolbarItems(Constants.MAIN_TOOLBAR_ITEMS);
				List<FileInfo> list = mAdapter.getListItems();
				for (FileInfo fi : list) {
					fi.setSelected(false);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				if (mIsUsingOutsideToolbar) {
          mToolbar.setView(FileListToolbar.ToolbarView.BTM_TOOLBAR);
          mToolbar.slideToolbarUp();
        }
        mToolbar.setToolbarItems(Constants.ACTION_TOOLBAR_ITEMS);
			}
		}
	}
	
	/**
	 * Shows or hides the navigation bar.
	 * 
	 * @param show
	 *            Shows the navigation bar if set to true, hides it when set to
	 *            false.
	 */
	public void setNavigationBar(boolean show) {
		// Finds the navigation bar (directory buttons)
		final int v = show ? View.VISIBLE : View.GONE;
		// Only the scroller's visibility changes; the breadcrumb buttons are still rebuilt by the
		// loaders only when mShowNavigationBar is set.
		mNavBarScroller.setVisibility(v);
	}
	
	/**
	 * On file clicked listener.
	 * 
	 * @param l
	 */
	public void setOnFileClickListener(OnFileClickListener l) {
		mOnFileClickListener = l;
	}
	
	public void setOnFileListExitListener(OnFileListExitListener l) {
		mOnFileListExitListener = l;
	}
	
	/**
	 * On file long clicked listener.
	 * 
	 * @param l
	 */
	public void setOnFileLongClickListener(OnFileLongClickListener l) {
		mOnFileLongClickListener = l;
	}
	
	/**
	 * This sets the list sort type. (Name, Size, Date, Type)
	 * 
	 * @param sortType
	 */
	public void setSortType(FileSorter.SortTypes sortType) {
		// Builds a new sorter for the current folder-first setting and re-sorts the adapter's list
		// in place.
		mSortType = sortType;
		mSorter = new FileSorter(sortType, mListFoldersFirst);
		mSorter.sort(mAdapter.getListItems());
		mAdapter.notifyDataSetChanged();
	}

  /**
   * Items are applied only when the toolbar is not GONE; the stored toolbar listener is attached
   * again each time.
   */
  public void setToolbar(FileListToolbar.ToolbarView toolbarView, FileListToolbar.ToolbarItem[] items) {
    mToolbar.setView(toolbarView);
    if (toolbarView != FileListToolbar.ToolbarView.GONE) {
      mToolbar.setToolbarItems(items);
    }
    if (mOnToolbarListener != null) {
      mToolbar.setOnToolbarItemClickListener(mOnToolbarListener);
    }
  }

  public void setToolbarListener(FileListToolbar.OnToolbarItemClickListener listener) {
    mOnToolbarListener = listener;
  }

  /**
   * Clears the selection of every entry in the adapter's list except "..".
   */
  public void unSelectAll() {
    List<FileInfo> list = mAdapter.getListItems();
    for (FileInfo f : list) {
      if (!f.getFilename().equals("..")) {
        f.setSelected(false);
      }
    }
    mAdapter.notifyDataSetChanged();
  }
  
  /**
   * Lists files on a background thread and posts the result to the UI thread.
   */
  public class FileLoader {
    /**
     * mSaveLvPos saves the current scroll position under the new folder's parent, mScrollToLastPos
     * restores the new folder's saved position instead of going to the top, and mSaveHistory
     * pushes the new path onto the back history.
     */
    private boolean mSaveLvPos, mScrollToLastPos, mSaveHistory;
    
    /**
     * The default is used for going into a folder: save the position, start at the top, record
     * history.
     */
    public FileLoader() {
      this(true, false);
    }

    /**
     * Back navigation passes (false, true) so the position of the folder being returned to is
     * restored and nothing is saved.
     */
    public FileLoader(boolean saveLvPos, boolean scrollToLastPos) {
      mSaveLvPos = saveLvPos;
      mScrollToLastPos = scrollToLastPos;
      mSaveHistory = true;
    }

    /**
     * The archive flags are cleared on the calling thread so that clicks and back presses treat
     * the browser as on disk right away; listing runs on a new thread and the list changes are
     * posted to the shared handler.
     */
    public void execute(final String path) {
      mIsViewingZipArchive = false;
      mIsViewingTarArchive = false;
      mIsViewingRarArchive = false;
      new Thread() {
        public void run() {
          // The worker thread gets a Looper, which lets code run on it create Handlers or Toasts
          // without throwing.
          Looper.prepare();
          final List<FileInfo> files = new ArrayList<FileInfo>();
          // mPath is set on the worker thread before listing, so other code sees the new path
          // before the list is replaced.
          mPath = path;
          try {
            files.addAll(mFileLister.listFiles(mPath));
            mSorter.sort(files);
          } catch (Exception e) {
            Log.i(TAG, "Exception while listing files in " + mPath, e);
          }
          // Hidden entries are removed after sorting, so the sort order is kept.
          if (!mShowHiddenFiles) {
            removeHiddenFiles(files);
          }
          // Post lister in UI thread.
          mHandler.post(new Runnable() {
            // Runs on the handler's thread; saving the position before the lists are replaced
            // stores the old folder's position, e.g. entering /sdcard/Download saves the /sdcard
            // position under "/sdcard".
            public void run() {
              // Save last list view position so it can be restored if user comes back to the same folder.
              if (mSaveLvPos) {
                saveListViewLocation(new File(path).getParent());
              }
              // Set the new history to be used for going backward.
              if (mSaveHistory) {
                saveToHistory("back", path);
              }
              // Do the actual UI change here.
              mFiles.clear();
              // Both the visible list and the unfiltered copy get the same entries, which drops
              // any active filter result.
              mAllFiles.clear();
              mFiles.addAll(files);
              mAllFiles.addAll(files);
              mAdapter.notifyDataSetChanged();
              // If the user has been to that dir before, scroll to last location it was seen at.
              if (mScrollToLastPos) {
                // With mScrollToLastPos the key is the folder now shown, so returning to /sdcard
                // restores the position saved under "/sdcard" when /sdcard/Download was entered.
                scrollToLastLocation(mPath);
              } else {
                scrollToPosition(0);
              }
              // Update navigation buttons.
              if (mShowNavigationBar)
                setDirectoryButtons(mPath);
              if (mShowStorageBar)
                updateStorageUsage();
            }
          });
        }
      }.start();
    }
    /**
     * goBackFromHistory turns this off because it updates both history stacks itself.
     */
    public void setSaveHistory(boolean saveHistory) {
      mSaveHistory = saveHistory;
    }
  }

  /**
   * Lists one folder of a rar archive on the calling thread and replaces the list with it.
   */
  public class RarFileLoader {
		/**
		 * These fields shadow the outer archive fields, so execute reads the values passed to the
		 * constructor.
		 */
		private String mRarFile, mRarPath;
		
		public RarFileLoader(String file, String path) {
			mRarFile = file;
			mRarPath = path;
		}
		
		/**
		 * A listing error is logged and the list is replaced with whatever entries were collected,
		 * possibly none.
		 */
		public void execute() {
			final List<FileInfo> archiveFiles = new ArrayList<FileInfo>();
			try {
				archiveFiles.addAll(mFileLister.getRarFiles(mRarFile, mRarPath));
				mSorter.sort(archiveFiles);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mRarFile + "/" + mRarPath, e);
			}
			// At the archive root ("") no position is saved; deeper, the position is stored under
			// the parent of the archive path joined with the inner path.
			if (mRarPath != null && !mRarPath.equals(""))
				saveListViewLocation(new File("/" + mRarFile, mRarPath).getParent());
			mFiles.clear();
      mAllFiles.clear();
			mFiles.addAll(archiveFiles);
      mAllFiles.addAll(archiveFiles);
			mAdapter.notifyDataSetChanged();
			// The key is the archive file path joined with the inner path, matching the key saved
			// when going into a subfolder, so going back restores its position.
			scrollToLastLocation(new File("/" + mRarFile, mRarPath).getAbsolutePath());
			if (mShowNavigationBar)
				setDirectoryButtons("/" + mRarPath);
		}
	}

  /**
   * Lists one folder of a tar archive on the calling thread, with the same position and breadcrumb
   * handling as the rar loader.
   */
  public class TarFileLoader {
		private String mTarFile, mTarPath;
		
		public TarFileLoader(String file, String path) {
			mTarFile = file;
			mTarPath = path;
		}
		
		public void execute() {
			final List<FileInfo> archiveFiles = new ArrayList<FileInfo>();
			try {
				archiveFiles.addAll(mFileLister.getTarFiles(mTarFile, mTarPath));
				mSorter.sort(archiveFiles);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mTarFile + "/" + mTarPath, e);
			}
			if (mTarPath != null && !mTarPath.equals(""))
				saveListViewLocation(new File("/" + mTarFile, mTarPath).getParent());
			mFiles.clear();
      mAllFiles.clear();
			mFiles.addAll(archiveFiles);
      mAllFiles.addAll(archiveFiles);
			mAdapter.notifyDataSetChanged();
			scrollToLastLocation(new File("/" + mTarFile, mTarPath).getAbsolutePath());
			if (mShowNavigationBar)
				setDirectoryButtons("/" + mTarPath);
		}
	}

  /**
   * Lists one folder of a zip archive on the calling thread, with the same position and breadcrumb
   * handling as the rar loader.
   */
  public class ZipFileLoader {
		private String	mZipFile, mZipPath;
		
		public ZipFileLoader(String file, String path) {
			mZipFile = file;
			mZipPath = path;
		}
		
		public void execute() {
			final List<FileInfo> archiveFiles = new ArrayList<FileInfo>();
			try {
				archiveFiles.addAll(mFileLister.getZipFiles(mZipFile, mZipPath));
				mSorter.sort(archiveFiles);
			} catch (Exception e) {
				Log.e(TAG, "Exception while listing files in " + mZipFile + "/" + mZipPath, e);
			}
			// Saves the scroll position of the list being replaced under the parent of the archive
			// path joined with the inner path; skipped at the archive root.
			if (mZipPath != null && !mZipPath.equals(""))
				saveListViewLocation(new File("/" + mZipFile, mZipPath).getParent());
			mFiles.clear();
      mAllFiles.clear();
			mFiles.addAll(archiveFiles);
      mAllFiles.addAll(archiveFiles);
			mAdapter.notifyDataSetChanged();
			// The breadcrumb path starts at "/" so that the root segment shows the zip icon set
			// when the archive was opened.
			scrollToLastLocation(new File("/" + mZipFile, mZipPath).getAbsolutePath());
			if (mShowNavigationBar)
				setDirectoryButtons("/" + mZipPath);
		}
	}
  
  /**
   * DETAILED_LISTVIEW and SIMPLE_LISTVIEW both show the ListView; SIMPLE_GRIDVIEW shows the
   * GridView and changes how scroll positions are saved and restored.
   */
  public enum FileView {
    DETAILED_LISTVIEW, SIMPLE_LISTVIEW, SIMPLE_GRIDVIEW
  }

	/**
	 * loadPreferences always sets Dark_Theme.
	 */
	public enum Theme {
		Light_Theme, Dark_Theme
	}

}
