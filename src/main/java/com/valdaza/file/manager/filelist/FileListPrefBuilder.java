/*
 * Stages changes to a FileList's display and browsing settings and applies them all in one step.
 * The constructor copies the FileList's current fields, except the date and time formats, which
 * start from fixed patterns. Setters change only this staged copy. build() writes every field
 * back, joins the date and time formats, replaces the FileList's lister and sorter with ones made
 * from the new values, then refreshes the navigation bar and file view. The FileList is not
 * changed until build() runs, and setters called after build() have no effect until build() is
 * called again.
 */
package com.valdaza.file.manager.filelist;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.toolbar.FileListToolbar;

public class FileListPrefBuilder {

    /**
     * Target of both directions of copying: read once in the constructor and written in build().
     * Its fields are accessed directly rather than through accessors.
     */
    private FileList mFileList;
  
    private String mHomeDirectory;
    /**
     * Kept apart from mTimeFormat here, while the FileList stores only the joined string that
     * build() produces.
     */
    private String mDateFormat;
    private String mTimeFormat;
    private String mLastDir;
    private String mOnBackPressedBehavior;
    private FileSorter.SortTypes mSortType;
    private FileList.FileView mFileView;
    private FileListToolbar.ToolbarView mToolbarView;

    private boolean mListFoldersFirst;
    private boolean mShowHiddenFiles;
    private boolean mShowImageThumbnails;
    private boolean mEnableFastScroll;
    private boolean mShowNavigationBar;
    private boolean mNavigationBarBrowsing;
    private boolean mShowStorageBar;

    private boolean mExploreDirectories;
    private boolean mExploreFiles;
    private boolean mExploreTarFiles;
    private boolean mExploreZipFiles;
    private boolean mExploreRarFiles;
    private boolean mExploreDatabaseFiles;

    private boolean mAddParentFolder;

    /**
     * Both arrays are held by reference, so the builder and the FileList share the same array
     * objects rather than copies.
     */
    private FileListToolbar.ToolbarItem[] mMainToolbarItems;
    private FileListToolbar.ToolbarItem[] mActionToolbarItems;

    /**
     * Create a FileList preference builder. Defaults set to the current preferences,
     * except the date and time formats, which start with fixed values.
     * @param fileList the FileList the preferences are read from and applied to
     */
    public FileListPrefBuilder(FileList fileList)
    {
        mFileList = fileList;
       
        mHomeDirectory = mFileList.mHomeDirectory;
        // Not read from the FileList, whose field holds the joined date-time string. A builder
        // that never calls setDateFormat or setTimeFormat therefore resets the FileList's format
        // to these two patterns on build().
        mDateFormat = "MMM dd, yyyy";
        mTimeFormat = "KK:mm:ss a";
        mLastDir = mFileList.mLastDir;
        mOnBackPressedBehavior = mFileList.mOnBackPressedBehavior;
        mSortType = mFileList.mSortType;
        mFileView = mFileList.mFileView;
        mToolbarView = mFileList.mToolbarView;
       
        mListFoldersFirst = mFileList.mListFoldersFirst;
        mShowHiddenFiles = mFileList.mShowHiddenFiles;
        mShowImageThumbnails = mFileList.mShowImageThumbnails;
        mEnableFastScroll = mFileList.mEnableFastScroll;
        mShowNavigationBar = mFileList.mShowNavigationBar;
        mNavigationBarBrowsing = mFileList.mNavigationBarBrowsing;
        mShowStorageBar = mFileList.mShowStorageBar;
      
        mExploreDirectories = mFileList.mExploreDirectories;
        mExploreFiles = mFileList.mExploreFiles;
        mExploreTarFiles = mFileList.mExploreTarFiles;
        mExploreZipFiles = mFileList.mExploreZipFiles;
        mExploreRarFiles = mFileList.mExploreRarFiles;
        mExploreDatabaseFiles = mFileList.mExploreDatabaseFiles;

        mAddParentFolder = mFileList.mAddParentFolder;

        mMainToolbarItems = mFileList.mMainToolbarItems;
        mActionToolbarItems = mFileList.mActionToolbarItems;
    }

    /**
     * Sets the preferences to the FileList.
     */
    public void build()
    {
        mFileList.mHomeDirectory = mHomeDirectory;
        // With the defaults this yields "MMM dd, yyyy KK:mm:ss a": date pattern, one space, time
        // pattern.
        mFileList.mDateFormat = mDateFormat+" "+mTimeFormat;
        mFileList.mLastDir = mLastDir;
        mFileList.mOnBackPressedBehavior = mOnBackPressedBehavior;
        mFileList.mSortType = mSortType;
        mFileList.mFileView = mFileView;
        mFileList.mToolbarView = mToolbarView;
      
        mFileList.mListFoldersFirst = mListFoldersFirst;
        mFileList.mShowHiddenFiles = mShowHiddenFiles;
        mFileList.mShowImageThumbnails =mShowImageThumbnails;
        mFileList.mEnableFastScroll = mEnableFastScroll;
        mFileList.mShowNavigationBar = mShowNavigationBar;
        mFileList.mNavigationBarBrowsing = mNavigationBarBrowsing;
        mFileList.mShowStorageBar = mShowStorageBar;
      
        mFileList.mExploreDirectories = mExploreDirectories;
        mFileList.mExploreFiles = mExploreFiles;
        mFileList.mExploreDatabaseFiles = mExploreDatabaseFiles;
        mFileList.mExploreRarFiles = mExploreRarFiles;
        mFileList.mExploreTarFiles = mExploreTarFiles;
        mFileList.mExploreZipFiles = mExploreZipFiles;
      
        mFileList.mAddParentFolder = mAddParentFolder;

        mFileList.mMainToolbarItems = mMainToolbarItems;
        mFileList.mActionToolbarItems= mActionToolbarItems;
       
        // Must come after the field assignments above, because it reads mFileList.mDateFormat and
        // so gets the newly joined format. Each build() replaces the previous lister with a new
        // instance.
        mFileList.mFileLister = new FileLister(mFileList.mContext, mFileList.mDateFormat);
        // Built from the sort type and folders-first flag just assigned. Moving this above those
        // assignments would build a sorter from the old values.
        mFileList.mSorter = new FileSorter(mFileList.mSortType, mFileList.mListFoldersFirst);
       
        // Has to follow the creation of the new lister on the line above. Setting the flag before
        // the old lister is replaced would lose it.
        mFileList.mFileLister.setAddParent(mFileList.mAddParentFolder);
        // Passes the newly stored values back through the FileList's own methods so it can act on
        // them, not just hold them.
        mFileList.setNavigationBar(mFileList.mShowNavigationBar);
        mFileList.setFileView(mFileList.mFileView);
       
    }

    public void setHomeDirectory(String homeDirectory)
    {
        mHomeDirectory = homeDirectory;
    }

    public void setDateFormat(String dateFormat)
    {
        mDateFormat = dateFormat;
    }

    /**
     * Only stored here; it is joined with the date format, separated by a space, when build()
     * runs.
     */
    public void setTimeFormat(String timeFormat)
    {
        mTimeFormat = timeFormat;
    }

    public void setLastDir(String lastDir)
    {
        mLastDir = lastDir;
    }

    public void setOnBackPressedBehavior(String onBackPressedBehavior)
    {
        mOnBackPressedBehavior = onBackPressedBehavior;
    }
  
    public void setSortType(FileSorter.SortTypes sortType)
    {
        mSortType = sortType;
    }

    /**
     * Takes effect through FileList.setFileView, which build() calls after storing the value.
     */
    public void setFileView(FileList.FileView view)
    {
        mFileView = view;
    }
    public void setToolbarView(FileListToolbar.ToolbarView view)
    {
        mToolbarView = view;
    }
  
    /**
     * Used together with the sort type when build() constructs the new FileSorter.
     */
    public void setListFoldersFirst(boolean listFoldersFirst)
    {
        mListFoldersFirst = listFoldersFirst;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles)
    {
        mShowHiddenFiles = showHiddenFiles;
    }

    public void setShowImageThumbnails(boolean showImageThumbnails)
    {
        mShowImageThumbnails = showImageThumbnails;
    }

    public void setEnableFastScroll(boolean enableFastScroll)
    {
        mEnableFastScroll = enableFastScroll;
    }

    public void setShowNavigationBar(boolean showNavigationBar)
    {
        mShowNavigationBar = showNavigationBar;
    }

    public void setNavigationBarBrowsing(boolean navigationBarBrowsing)
    {
        mNavigationBarBrowsing = navigationBarBrowsing;
    }
  
    public void setShowStorageBar(boolean showStorageBar)
    {
        mShowStorageBar = showStorageBar;
    }
  
    public void setExploreDirectories(boolean exploreDirectories)
    {
        mExploreDirectories = exploreDirectories;
    }

    public void setExploreFiles(boolean exploreFiles)
    {
        mExploreFiles = exploreFiles;
    }
  
    public void setExploreTarFiles(boolean exploreTarFiles)
    {
        mExploreTarFiles = exploreTarFiles;
    }
  
    public void setExploreZipFiles(boolean exploreZipFiles)
    {
        mExploreZipFiles = exploreZipFiles;
    }
      
    public void setExploreRarFiles(boolean exploreRarFiles)
    {
        mExploreRarFiles = exploreRarFiles;
    }
  
    public void setExploreDatabaseFiles(boolean exploreDatabaseFiles)
    {
        mExploreDatabaseFiles = exploreDatabaseFiles;
    }
  
    /**
     * Applied in build() through setAddParent on the newly created FileLister.
     */
    public void setAddParentFolder(boolean addParent)
    {
        mAddParentFolder = addParent;
    }
    
    /**
     * The array itself is stored, so any later change to its elements is seen through the FileList
     * once build() has run.
     */
    public void setMainToolbarItems(FileListToolbar.ToolbarItem[] items) 
    {
        mMainToolbarItems = items;
    }

    public void setActionToolbarItems(FileListToolbar.ToolbarItem[] items)
    {
        mActionToolbarItems = items;
    }

}
