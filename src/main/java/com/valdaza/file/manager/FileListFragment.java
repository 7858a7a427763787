/*
 * One page of a tabbed file browser: it shows a FileList rooted at a given path, routes taps by
 * file type, and registers the list in RootBrowser.sFileLists under its page position. The path
 * and position survive recreation through the saved state bundle, and the path saved there is the
 * one the list is currently showing.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.R;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.filelist.OnFileLongClickListener;
import com.valdaza.file.manager.util.FileType;

public class FileListFragment extends Fragment {
	
	private static final String TAG = "FileListFragment";
	
	private static final String KEY_PATH = "path";
	private static final String KEY_POSITION = "position";
	
	private FileList mFileList;
	private String mPath;
	private int mPosition;
	
	/**
	 * Path and position are set on the fields, not in arguments, so after the system recreates the
	 * fragment they come only from the bundle restored in onCreate.
	 */
	public static FileListFragment newInstance(String path, int position) {
		FileListFragment f = new FileListFragment();
		f.mPath = path;
		f.mPosition = position;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey(KEY_PATH)) {
        		mPath = savedInstanceState.getString(KEY_PATH);
        	}
        	if (savedInstanceState.containsKey(KEY_POSITION)) {
        		mPosition = savedInstanceState.getInt(KEY_POSITION);
        	}
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");

		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fb_filelist, null);
		final Activity a = getActivity();

		mFileList = new FileList(getActivity(), v);
		// The list is configured for the tabbed pager before listFiles loads the starting path.
		mFileList.setIsUsingOutsideToolbar(true);
		mFileList.setIsTabbedView(true);
		mFileList.listFiles(mPath);
		mFileList.setToolbar(mFileList.mToolbarView, mFileList.mMainToolbarItems);
		
		mFileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				// The activity captured when the view was built is closed when the list is exited;
				// a null activity is skipped.
				if (a != null) {
					a.finish();
				}
			}
		});
		mFileList.setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View view, FileInfo file) {
				// APKs and scripts get their own dialogs; every other type goes to the generic
				// opener.
				if (file.getFileType() == FileType.FileTypes.APK) {
					new APKhandler(mFileList, file).showDialog();
				} else if (file.getFileType() == FileType.FileTypes.SCRIPT) {
					new ScriptHandler(getActivity(), file).showDialog();
				} else {
					new OpenFileActions(getActivity()).openFile(file);
				}
			}
		});
		mFileList.setOnFileLongClickListener(new OnFileLongClickListener() {
			@Override
			public void onFileLongClick(View view, FileInfo file) {
				new LongClickDialog(mFileList, file).create().show();
			}
		});
		
		// Registered on each view creation, so code keyed by page position reaches this page's
		// current list.
		RootBrowser.sFileLists.put(mPosition, mFileList);
		return v;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once the view exists, the list's own path is saved, so a directory the user navigated
        // into is restored; before that, the initial path is kept.
        if (mFileList != null) {
        	outState.putString(KEY_PATH, mFileList.mPath);
        	outState.putInt(KEY_POSITION, mPosition);
        } else {
        	outState.putString(KEY_PATH, mPath);
        	outState.putInt(KEY_POSITION, mPosition);
        }
	}

}
