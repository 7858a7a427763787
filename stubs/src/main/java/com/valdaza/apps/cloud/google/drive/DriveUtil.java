package com.valdaza.apps.cloud.google.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Google Drive plug-in that DriveHelper loads from GoogleDrive.apk (see the
 * README): the account's files are kept in the local folder files/cloud/gdrive, and a file's id
 * is its path in that folder. Sign-in is plain: picking an account signs it in. Each method is
 * looked up by its name, so none is overloaded.
 */
public class DriveUtil {

	private static final String PREF_ACCOUNT_NAME = "gdrive_account_name";
	private static final String PREF_BASE_DIR = "gdrive_backup_location";
	private static final String BASE_DIR = "ValdaZa Apps";
	private static final int REQUEST_ACCOUNT_PICKER = 1;

	public DriveUtil() {
	}

	/** The root folder of the signed-in account, or null when no account is signed in. */
	public Object getDriveService(Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCOUNT_NAME, null) == null) {
			return null;
		}
		File root = new File(context.getFilesDir(), "cloud/gdrive");
		root.mkdirs();
		return root;
	}

	public void logIn(Activity activity) {
		activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, false, null, null, null, null), REQUEST_ACCOUNT_PICKER);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_ACCOUNT_PICKER || resultCode != Activity.RESULT_OK || data == null) return false;
		String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (name == null) return false;
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PREF_ACCOUNT_NAME, name).commit();
		return true;
	}

	public String createAppFolder(Context context, Object drive) {
		if (drive == null) return null;
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_DIR, BASE_DIR);
		new File((File) drive, name).mkdirs();
		return name;
	}

	public List<HashMap<String, Object>> getFiles(Object drive, String folderId) {
		List<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
		if (drive == null) return files;
		File[] children = new File((File) drive, folderId).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isFile()) files.add(describe((File) drive, child));
			}
		}
		return files;
	}

	public boolean downloadFile(Object drive, String downloadUrl, File dest) {
		if (drive == null) return false;
		try {
			copy(new File(Uri.parse(downloadUrl).getPath()), dest);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public HashMap<String, Object> insertFile(Object drive, String title, String description, String parentId,
			String mimeType, String filePath) {
		if (drive == null) return null;
		try {
			File target = new File(new File((File) drive, parentId), title);
			copy(new File(filePath), target);
			return describe((File) drive, target);
		} catch (IOException e) {
			return null;
		}
	}

	public HashMap<String, Object> updateFile(Object drive, String fileId, String title, String description,
			String mimeType, String filePath, boolean newRevision) {
		if (drive == null) return null;
		try {
			File file = new File((File) drive, fileId);
			if (!file.isFile()) return null;
			copy(new File(filePath), file);
			if (title != null && !title.equals(file.getName())) {
				File renamed = new File(file.getParentFile(), title);
				if (!file.renameTo(renamed)) return null;
				file = renamed;
			}
			return describe((File) drive, file);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean deleteFile(Object drive, String fileId) {
		return drive != null && new File((File) drive, fileId).delete();
	}

	public HashMap<String, Object> getAccountInfo(Context context, Object drive) {
		if (drive == null) return null;
		File root = (File) drive;
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("total_quota_str", Formatter.formatFileSize(context, root.getTotalSpace()));
		info.put("used_quota_str", Formatter.formatFileSize(context, size(root)));
		info.put("picture_url", null);
		return info;
	}

	private static HashMap<String, Object> describe(File root, File file) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String id = root.toURI().relativize(file.toURI()).getPath();
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		map.put("file_id", id);
		map.put("download_url", Uri.fromFile(file).toString());
		map.put("title", name);
		map.put("mime_type", dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1)));
		map.put("size", Long.valueOf(file.length()));
		map.put("created_date", Long.valueOf(file.lastModified()));
		map.put("modified_date", Long.valueOf(file.lastModified()));
		map.put("description", null);
		map.put("icon_link", null);
		map.put("kind", "drive#file");
		return map;
	}

	private static void copy(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
		} finally {
			in.close();
			out.close();
		}
	}

	private static long size(File file) {
		if (file.isFile()) return file.length();
		long total = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) total += size(child);
		}
		return total;
	}
}
