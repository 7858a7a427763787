/*
 * Lets the user pick a new owner and group for one file from two spinners and applies them with
 * root shell commands. The list of ids is a fixed table of system ids followed by one entry per
 * distinct installed app uid. Both spinners start on the entries matching the file's current uid
 * and gid. On OK, a worker thread runs chown and chgrp by name and then re-reads the file's
 * ownership. It posts success or failure to mHandler, which updates the UI on the thread that
 * constructed this object.
 */
package com.valdaza.file.manager.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChangeOwnership {
	
	/**
	 * Every id entry is a map holding exactly these two keys: KEY_VALUE is the numeric id as a
	 * string and KEY_NAME is the name passed to chown and chgrp.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	private static final String TAG = "ChangeOwnership";
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILED = 1;
	
	private Context mContext;
	private EasyDialog mDialog;
	
	private FileInfo mFileInfo;
	private Spinner ownerSpin, groupSpin;
	/**
	 * Filled by showDialog and indexed by spinner position in the OK thread, so spinner positions
	 * and list positions must stay in the same order.
	 */
	private List<HashMap<String, String>> mIds;
	
	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
	 * ChangeOwnership, which must therefore have one (normally the UI thread). Both cases dismiss
	 * mDialog, which showDialog must already have set.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				mDialog.dismiss();
				Toast.makeText(mContext, R.string.tst_success_ownership, Toast.LENGTH_LONG).show();
				break;
			case MSG_FAILED:
				mDialog.dismiss();
				new EasyDialog.Builder(mContext)
						.setTitle(R.string.dt_error)
						.setIcon(R.drawable.tb_ownership)
						.setMessage(R.string.dm_set_ownership_error)
						.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Orders entries by comparing their KEY_VALUE strings as text, not as numbers: "10057" sorts
	 * before "10100", but a six-digit "100001" would sort before "10002".
	 */
	class NameComparator implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			return lhs.get(KEY_VALUE).compareTo(rhs.get(KEY_VALUE));
		}
	}
	
	public ChangeOwnership(Context context, FileInfo fileInfo) {
		mContext = context;
		mFileInfo = fileInfo;
	}
	
	/**
	 * Returns a new list on each call, in fixed table order. Callers may add to it or sort it
	 * without changing later results.
	 */
	public static List<HashMap<String, String>> getSystemIds() {
		List<HashMap<String, String>> map = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> hs;
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "0");
		hs.put(KEY_NAME, "root");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1000");
		hs.put(KEY_NAME, "system");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1001");
		hs.put(KEY_NAME, "radio");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1002");
		hs.put(KEY_NAME, "bluetooth");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1003");
		hs.put(KEY_NAME, "graphics");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1004");
		hs.put(KEY_NAME, "input");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1005");
		hs.put(KEY_NAME, "audio");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1006");
		hs.put(KEY_NAME, "camera");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1007");
		hs.put(KEY_NAME, "log");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1008");
		hs.put(KEY_NAME, "compass");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1009");
		hs.put(KEY_NAME, "mount");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1010");
		hs.put(KEY_NAME, "wifi");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1011");
		hs.put(KEY_NAME, "adb");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1012");
		hs.put(KEY_NAME, "install");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1013");
		hs.put(KEY_NAME, "media");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1014");
		hs.put(KEY_NAME, "dhcp");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1015");
		hs.put(KEY_NAME, "sdcard_rw");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1015");
		hs.put(KEY_NAME, "sdcard_rw");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1016");
		hs.put(KEY_NAME, "vpn");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "1017");
		hs.put(KEY_NAME, "keystore");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "2000");
		hs.put(KEY_NAME, "shell");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "2001");
		hs.put(KEY_NAME, "cache");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "2002");
		hs.put(KEY_NAME, "diag");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "3001");
		hs.put(KEY_NAME, "net_bt_admin");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "3002");
		hs.put(KEY_NAME, "net_bt");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "3003");
		hs.put(KEY_NAME, "inet");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "3004");
		hs.put(KEY_NAME, "net_raw");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "3005");
		hs.put(KEY_NAME, "net_admin");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "9998");
		hs.put(KEY_NAME, "misc");
		map.add(hs);
		hs = new HashMap<String, String>();
		hs.put(KEY_VALUE, "9999");
		hs.put(KEY_NAME, "nobody");
		map.add(hs);
		return map;
	}
	
	/**
	 * System ids come first, then app ids, so list positions in the spinners follow this order.
	 */
	public List<HashMap<String, String>> getAllIds() {
		List<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
		ids.addAll(getSystemIds());
		ids.addAll(getAppIds());
		return ids;
	}
	
	/**
	 * Needs mContext to be set. Each call queries PackageManager again.
	 */
	public List<HashMap<String, String>> getAppIds() {
		List<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
		final PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			int uid = pi.applicationInfo.uid;
			// Any uid below 10000 is skipped, so only uids from 10000 upward are listed.
			if ((uid <= 1017 && uid >= 1000) || uid < 10000) {
				continue;
			}
			// The name is derived from the offset above 10000, for example uid 10057 becomes
			// "app_57" with value "10057".
			String name = "app_" + (uid - 10000);
			String value = Integer.toString(uid);
			boolean addValue = true;
			// Packages that share a uid would otherwise add the same entry again, so a linear scan
			// keeps only the first.
			for (HashMap<String, String> map : ids) {
				String mapValue = map.get(KEY_VALUE);
				if (mapValue.equals(value)) {
					addValue = false;
					break;
				}
			}
			if (addValue) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(KEY_VALUE, value);
				map.put(KEY_NAME, name);
				ids.add(map);
			}
		}
		Collections.sort(ids, new NameComparator());
		return ids;
	}
	
	/**
	 * Builds spinner labels in list order, for example "1000: system", so label index i matches
	 * mIds index i.
	 */
	public String[] getListItems(List<HashMap<String, String>> ids) {
		String[] lines = new String[ids.size()];
		for (int i = 0; i < ids.size(); ++i) {
			String name = ids.get(i).get(KEY_NAME);
			String value = ids.get(i).get(KEY_VALUE);
			lines[i] = value + ": " + name;
		}
		return lines;
	}
	
	/**
	 * Must be called before OK can be pressed, because it sets mIds, the spinners and mDialog, all
	 * of which the worker thread and mHandler read.
	 */
	public void showDialog() {
		View view = View.inflate(mContext, R.layout.fb_change_owner, null);
		ownerSpin = (Spinner) view.findViewById(R.id.spinOwner);
		groupSpin = (Spinner) view.findViewById(R.id.spinGroup);
		mIds = getAllIds();
		String[] lines = getListItems(mIds);
		// If neither the current uid nor the gid matches any entry, the selection stays at index
		// 0, the first system entry.
		int ownerPosition = 0, groupPosition = 0;
		String owner = mFileInfo.getUid();
		String group = mFileInfo.getGid();
		// The FileInfo strings may be numeric or names, so each is compared against both fields.
		// There is no break, so the last match in the list wins.
		for (int i = 0; i < mIds.size(); ++i) {
			HashMap<String, String> map = mIds.get(i);
			if (map.get(KEY_VALUE).equals(group) || map.get(KEY_NAME).equals(group))
				groupPosition = i;
			if (map.get(KEY_VALUE).equals(owner) || map.get(KEY_NAME).equals(owner))
				ownerPosition = i;
		}
		// One adapter serves both spinners, since both offer the same id list.
		ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, lines);
		idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ownerSpin.setAdapter(idAdapter);
		ownerSpin.setSelection(ownerPosition);
		groupSpin.setAdapter(idAdapter);
		groupSpin.setSelection(groupPosition);
		
		mDialog = new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.tb_ownership)
				.setTitle(mFileInfo.getFilename())
				.setView(view)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							public void run() {
								// Gives this worker thread its own Looper before any calls run on
								// it.
								Looper.prepare();
								// The name, not the number, is passed to chown and chgrp, for
								// example "app_57" or "system".
								String owner = mIds.get(ownerSpin.getSelectedItemPosition()).get(KEY_NAME);
								String group = mIds.get(groupSpin.getSelectedItemPosition()).get(KEY_NAME);
								// The mount is made writable only around the chown/chgrp and, if it
								// was read-only, set back afterward, even if either command fails.
								boolean readOnly = Remounter.isMountedRo(Remounter.getMountFromPath(mFileInfo.getPath()));
								Remounter.remount(mFileInfo.getPath(), "rw");
								ShellCommands.chown(mFileInfo.getPath(), owner);
								ShellCommands.chgrp(mFileInfo.getPath(), group);
								if (readOnly) Remounter.remount(mFileInfo.getPath(), "ro");
								// Ownership is read back from the file, so success reflects the
								// actual result rather than the commands' outcome.
								Permissions.FilePermission perm = Permissions.getFilePermission(mFileInfo.getPath());
								if (perm != null) {
									String newGroup = perm.gid;
									String newOwner = perm.uid;
									// FileInfo takes whatever was read back, even when it does not
									// match the request.
									mFileInfo.setGid(newGroup);
									mFileInfo.setUid(newOwner);
									// Success requires the re-read strings to equal the chosen
									// names exactly. A numeric uid read back would not match a
									// name such as "system".
									if (newGroup.equals(group) && newOwner.equals(owner)) {
										Log.i(TAG, "owner.group: " + newOwner + "." + newGroup);
										mHandler.sendEmptyMessage(MSG_SUCCESS);
									} else {
										Log.i(TAG, "Failed to set gid and/or uid");
										mHandler.sendEmptyMessage(MSG_FAILED);
									}
								} else {
									Log.i(TAG, "Failed getting permission info for " + mFileInfo.getPath());
									mHandler.sendEmptyMessage(MSG_FAILED);
								}
							};
						}.start();
					}
				})
				.show();
	}
	
}
