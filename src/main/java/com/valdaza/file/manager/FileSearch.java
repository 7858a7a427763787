package com.valdaza.file.manager;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.adapter.SearchListAdapter;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.FileTypes;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileSearch extends SherlockActivity implements TextWatcher,
		OnItemClickListener {

	public static final String KEY_SEARCH_PATH = "search_path";
	private static final String TAG = "FileSearch";
	private static final AsyncTask.Status STATUS_RUNNING = AsyncTask.Status.RUNNING;

	private String mSearchPath;
	private EditText mSearchBar;
	private ListView mListView;

	private TextView mEmptyListText;
	private List<FileInfo> mFiles;

	private SearchListAdapter mAdapter;

	private FileFinder mFileFinder;
	private RootFileFinder mRootFileFinder;

	private SortTypes mSortType;
	private FileSorter mFileSorter;

	private String mBusybox;
	private boolean mUseRootFileFinder;

	public interface OnFileFoundListener {
		void OnFileFound(File file);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_search);
		Bundle extras = getIntent().getExtras();
		mSearchPath = extras.getString(KEY_SEARCH_PATH);
		mSearchBar = (EditText) findViewById(R.id.search_bar);
		mListView = (ListView) findViewById(R.id.listview);
		mEmptyListText = (TextView) findViewById(R.id.no_results);
		mFiles = new ArrayList<FileInfo>();
		mAdapter = new SearchListAdapter(this);
		mSortType = SortTypes.NAME_ASC;
		mFileSorter = new FileSorter(mSortType, true);
		mBusybox = RootUtils.getBusyboxUtil(this);
		getSupportActionBar().setSubtitle(mSearchPath);
		mSearchBar.addTextChangedListener(this);
		mAdapter.setListItems(mFiles);
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		if (mSearchPath == null) {
			Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			File testPath = new File(mSearchPath);
			mUseRootFileFinder = (testPath.canRead()) ? false : true;
			mListView.setOnItemClickListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getString(R.string.tb_sort)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		if (mFileFinder != null && mFileFinder.getStatus() == STATUS_RUNNING) {
			mFileFinder.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FileInfo info = (FileInfo) mAdapter.getListItems().get(position);
		if (info.getFileType() == FileTypes.SCRIPT) {
			new ScriptHandler(this, info).showDialog();
		} else {
			new OpenFileActions(this).openFile(info);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case 1:
			setSortType();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mFileFinder != null || mRootFileFinder != null) {
			if (mFileFinder != null
					&& mFileFinder.getStatus() == STATUS_RUNNING) {
				mFileFinder.cancel(true);
			}
			if (mRootFileFinder != null
					&& mRootFileFinder.getStatus() == STATUS_RUNNING) {
				mRootFileFinder.cancel(true);
			}
			mFiles.clear();
			mAdapter.notifyDataSetChanged();
			mEmptyListText.setText(getString(R.string.fb_no_results));
			setEmptyLayout(true);
		}
		String search = mSearchBar.getText().toString();
		if (search.length() > 1) {
			mEmptyListText.setText(getString(R.string.fb_searching));
			if (mUseRootFileFinder) {
				mRootFileFinder = new RootFileFinder();
				mRootFileFinder.execute(search);
			} else {
				mFileFinder = new FileFinder();
				mFileFinder.execute(search);
			}
		} else {
			mEmptyListText.setText(getString(R.string.fb_no_results));
		}
	}

	private void search(String path, String filename,
			OnFileFoundListener callback) {
		File folder = new File(path);
		File[] files = folder.listFiles();
		String search = filename.toLowerCase();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					search(file.getAbsolutePath(), search, callback);
				} else if (file.getName().toLowerCase().contains(search)) {
					callback.OnFileFound(file);
				}
			}
		}
	}

	private void setEmptyLayout(boolean empty) {
		if (empty && mEmptyListText.getVisibility() != View.VISIBLE) {
			mEmptyListText.setVisibility(View.VISIBLE);
			if (mListView.getVisibility() != View.GONE) {
				mListView.setVisibility(View.GONE);
			}
		} else {
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.setVisibility(View.VISIBLE);
				mEmptyListText.setVisibility(View.GONE);
			}
		}
	}

	private void setProgress(boolean progress) {
		if (progress) {
			setSupportProgressBarVisibility(true);
		} else {
			setSupportProgressBarVisibility(false);
		}
	}

	// Wraps a value in single quotes so the shell passes it on literally
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public void setSortType() {
		Resources res = getResources();
		final String[] sortNames = { res.getString(R.string.s_name_asc),
				res.getString(R.string.s_name_desc),
				res.getString(R.string.s_size_asc),
				res.getString(R.string.s_size_desc),
				res.getString(R.string.s_date_asc),
				res.getString(R.string.s_date_desc),
				res.getString(R.string.s_type_asc),
				res.getString(R.string.s_type_desc) };
		int index = -1;
		switch (mSortType) {
		case NAME_ASC:
			index = 0;
			break;
		case NAME_DESC:
			index = 1;
			break;
		case SIZE_ASC:
			index = 2;
			break;
		case SIZE_DESC:
			index = 3;
			break;
		case DATE_ASC:
			index = 4;
			break;
		case DATE_DESC:
			index = 5;
			break;
		case TYPE_ASC:
			index = 6;
			break;
		case TYPE_DESC:
			index = 7;
			break;
		}
		new EasyDialog.Builder(this).setIcon(R.drawable.tb_sort)
				.setTitle(R.string.tb_sort)
				.setSingleChoiceItems(sortNames, index, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							setSortType(SortTypes.NAME_ASC);
							break;
						case 1:
							setSortType(SortTypes.NAME_DESC);
							break;
						case 2:
							setSortType(SortTypes.SIZE_ASC);
							break;
						case 3:
							setSortType(SortTypes.SIZE_DESC);
							break;
						case 4:
							setSortType(SortTypes.DATE_ASC);
							break;
						case 5:
							setSortType(SortTypes.DATE_DESC);
							break;
						case 6:
							setSortType(SortTypes.TYPE_ASC);
							break;
						case 7:
							setSortType(SortTypes.TYPE_DESC);
							break;
						}
					}
				})
				.setPositiveButton(R.string.db_cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void setSortType(SortTypes sortType) {
		mSortType = sortType;
		mFileSorter = new FileSorter(sortType, true);
		mFileSorter.sort(mFiles);
		mAdapter.notifyDataSetChanged();
	}

	class FileFinder extends AsyncTask<String, FileInfo, List<FileInfo>> {

		@Override
		protected List<FileInfo> doInBackground(String... params) {
			search(mSearchPath, params[0], new OnFileFoundListener() {
				@Override
				public void OnFileFound(File file) {
					FileInfo fileInfo = new FileInfo();
					String filename = file.getName();
					String extension = FileUtils.getExtension(filename);
					long size = file.length();
					long lastModified = file.lastModified();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"MMM dd, yyyy KK:mm:ss a");
					String date = dateFormat.format(lastModified);
					String sizeStr = Formatter.formatFileSize(getBaseContext(),
							size);
					fileInfo.setPath(file.getAbsolutePath());
					fileInfo.setFilename(filename);
					fileInfo.setFileSize(size);
					fileInfo.setSizeStr(sizeStr);
					fileInfo.setDate(date);
					fileInfo.setLastModified(lastModified);
					fileInfo.setFileType(FileType.getFileType(extension));
					fileInfo.setFileIcon(ThumbnailUtil.getThumbnail(
							getApplicationContext(), file));
					if (!isCancelled()) {
						publishProgress(fileInfo);
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(List<FileInfo> result) {
			setProgress(false);
		}

		@Override
		protected void onPreExecute() {
			setProgress(true);
		}

		@Override
		protected void onProgressUpdate(FileInfo... file) {
			super.onProgressUpdate(file);
			setEmptyLayout(false);
			mFiles.add(file[0]);
			mFileSorter.sort(mFiles);
			mAdapter.notifyDataSetChanged();
		}

	}

	class RootFileFinder extends AsyncTask<String, FileInfo, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String filename = params[0];
			String command = "exec " + mBusybox + " find "
					+ shellQuote(mSearchPath) + " -type f " + "-iname "
					+ shellQuote("*" + filename + "*") + "\n";
			Process process = null;
			DataOutputStream dos;
			try {
				process = Runtime.getRuntime().exec("su");
				dos = new DataOutputStream(process.getOutputStream());
				if (isCancelled()) {
					return null;
				}
				dos.writeBytes(command);
				dos.flush();
			} catch (Exception e) {
				Log.e(TAG,
						"Exception while trying to run command "
								+ e.getMessage());
				process = null;
			}
			if (process != null) {
				try {
					DataInputStream dis = new DataInputStream(
							process.getInputStream());
					try {
						String line;
						while ((line = dis.readLine()) != null) {
							File file = new File(line);
							if (file.exists()) {
								FileInfo fileInfo = new FileInfo();
								filename = file.getName();
								String extension = FileUtils
										.getExtension(filename);
								long size = file.length();
								long lastModified = file.lastModified();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"MMM dd, yyyy KK:mm:ss a");
								String date = dateFormat
										.format(lastModified);
								String sizeStr = Formatter.formatFileSize(
										getBaseContext(), size);
								if (isCancelled()) {
									break;
								}
								fileInfo.setPath(file.getAbsolutePath());
								fileInfo.setFilename(filename);
								fileInfo.setFileSize(size);
								fileInfo.setSizeStr(sizeStr);
								fileInfo.setDate(date);
								fileInfo.setLastModified(lastModified);
								fileInfo.setFileType(FileType
										.getFileType(extension));
								fileInfo.setFileIcon(ThumbnailUtil
										.getThumbnail(
												getApplicationContext(),
												file));
								if (!isCancelled()) {
									publishProgress(fileInfo);
								}
							}
						}
						dis.close();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
					process.waitFor();
				} catch (InterruptedException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				} catch (NullPointerException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setProgress(false);
		}

		@Override
		protected void onPreExecute() {
			setProgress(true);
		}

		@Override
		protected void onProgressUpdate(FileInfo... file) {
			super.onProgressUpdate(file);
			setEmptyLayout(false);
			mFiles.add(file[0]);
			mFileSorter.sort(mFiles);
			mAdapter.notifyDataSetChanged();
		}

	}
}
