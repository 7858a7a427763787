/*
 * Feeds a list view with search results, reading rows straight from whichever List it holds.
 * Changes made to that list show up once the adapter is notified. Each row reuses the file list's
 * layout and view holder, filled with the file's icon, name, path and one size/date line.
 */
package com.valdaza.file.manager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a file search: icon, name, path, size and date. It shows the list object it is
 * given, which the search fills and sorts itself.
 */
public class SearchListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Starts empty so getCount is 0 before any search. setListItems swaps this reference rather
	 * than copying the contents.
	 */
	private List<FileInfo> mFiles = new ArrayList<FileInfo>();

	public SearchListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public List<FileInfo> getListItems() {
		return mFiles;
	}

	public void setListItems(List<FileInfo> list) {
		mFiles = list;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public FileInfo getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row's place in the list and not the
		// file.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileListAdapter.ViewHolder holder;
		// A recycled row already carries its holder as its tag, so inflation and holder creation
		// happen only for new row views.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fb_list_item_file, parent, false);
			holder = new FileListAdapter.ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FileListAdapter.ViewHolder) convertView.getTag();
		}
		FileInfo file = getItem(position);
		holder.mFileIcon.setImageDrawable(file.getFileIcon());
		holder.mFileName.setText(file.getFilename());
		holder.mFileInfo.setText(file.getPath());
		String size = file.getSizeStr();
		String date = file.getDate();
		// Both parts are joined by two spaces when present, and a missing part drops out. For
		// example, size "12 KB" with no date shows just "12 KB".
		holder.mFileDate.setText(size == null ? date : (date == null ? size : size + "  " + date));
		return convertView;
	}
}
