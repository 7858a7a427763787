/*
 * Binds FileInfo rows from the fb_list_item_file layout. On every bind it reads the owning
 * FileList's view mode and multi-select flag, so a notifyDataSetChanged after either one changes
 * redraws all rows. The list is held by reference: setListItems stores the given list and
 * getListItems returns that same object.
 */
package com.valdaza.file.manager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a FileList, in its list and its grid. It shows the list object it is given, which
 * the FileList edits in place.
 */
public class FileListAdapter extends BaseAdapter {

	private final FileList mFileList;
	private final LayoutInflater mInflater;
	private List<FileInfo> mFiles = new ArrayList<FileInfo>();

	public FileListAdapter(FileList fileList) {
		mFileList = fileList;
		mInflater = LayoutInflater.from(fileList.mContext);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fb_list_item_file, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileInfo file = getItem(position);
		holder.mFileIcon.setImageDrawable(file.getFileIcon());
		holder.mFileName.setText(file.getFilename());
		// Size, permissions and date show only in the detailed list view. Other views hide them,
		// and because rows are recycled they are hidden again on each bind.
		boolean detailed = mFileList.mFileView == FileList.FileView.DETAILED_LISTVIEW;
		holder.mFileInfo.setVisibility(detailed ? View.VISIBLE : View.GONE);
		holder.mFileDate.setVisibility(detailed ? View.VISIBLE : View.GONE);
		if (detailed) {
			holder.mFileInfo.setText(join(file.getSizeStr(), file.getPermissions()));
			holder.mFileDate.setText(file.getDate());
		}
		// Selection shows only in multi-select mode, even when a file's selected flag is set.
		if (mFileList.mMultiSelMode && file.isSelected()) {
			convertView.setBackgroundResource(R.color.fb_color_sel);
		} else {
			// Resets the background, since a recycled row may still carry the selection colour.
			convertView.setBackgroundResource(0);
		}
		return convertView;
	}

	private static String join(String first, String second) {
		// Either part may be null: "4 KB" and null give "4 KB", both present give "4 KB
		// rw-r--r--", and both null give null.
		if (first == null) return second;
		if (second == null) return first;
		return first + "  " + second;
	}

	static class ViewHolder {
		final ImageView mFileIcon;
		final TextView mFileName, mFileInfo, mFileDate;

		/**
		 * The row layout must contain these four ids. They are found once per inflated row and
		 * reused each time the row is recycled.
		 */
		ViewHolder(View row) {
			mFileIcon = (ImageView) row.findViewById(R.id.file_icon);
			mFileName = (TextView) row.findViewById(R.id.file_name);
			mFileInfo = (TextView) row.findViewById(R.id.file_info);
			mFileDate = (TextView) row.findViewById(R.id.file_date);
		}
	}
}
