/*
 * Shows a dialog of nine read, write and execute checkboxes plus setuid, setgid and sticky boxes,
 * initialised from the file's nine-character symbolic permission string. Each checkbox change
 * rebuilds that string and its mode through Permissions.getPermMode. On OK, a worker thread chmods
 * the file with the mode and reads the permission line back. It posts the outcome to mHandler,
 * which tells the optional listener and shows a toast or an error dialog. mPermissions is shared
 * across these steps and holds the current string, which becomes the requested one once a change
 * starts.
 */
package com.valdaza.file.manager.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.ShellCommands;
import com.valdaza.file.manager.filelist.FileInfo;

import java.io.File;

public class ChangePermissions implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Invoked on mHandler's thread after the read-back finishes. originalMode is mPermissions at
	 * that time, which is the requested string even on failure.
	 */
	public interface OnPermissionChangeListener {
		/**
		 * Called after the permissions have been changed
		 * @param originalFile file or folder
		 * @param success true if successful
		 * @param originalMode the requested permissions
		 */
		public void OnPermissionChange(FileInfo originalFile, boolean success, String originalMode);
	}
	
	private static final String KEY_SUCCESS = "success";
	private static final String TAG = "ChangePermissions";
	private static final int MSG_SET_PERMS = 0;
	
	private Context mContext;
	private File mFile;
	private EasyDialog mDialog;
	private OnPermissionChangeListener mOnPermissionChangeListener;
	
	private String mPermissions;
	private FileInfo mFileInfo;
	private TextView permText, modeText;
	private CheckBox chkUserRead, chkUserWrite, chkUserExecute,
			chkGroupRead, chkGroupWrite, chkGroupExecute,
			chkOthersRead, chkOthersWrite, chkOthersExecute,
			chkSetUid, chkSetGid, chkSticky;
	
	/**
	 * Bound to the Looper of the constructing thread, so ChangePermissions must be created on a
	 * thread that has one.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_PERMS:
				// The result travels in the message Bundle under KEY_SUCCESS. A missing key reads
				// as false.
				boolean success = msg.getData().getBoolean(KEY_SUCCESS);
				if (mOnPermissionChangeListener != null)
					mOnPermissionChangeListener.OnPermissionChange(mFileInfo, success, mPermissions);
				if (success) {
					Toast.makeText(mContext, mContext.getString(R.string.tst_success_perms), Toast.LENGTH_LONG).show();
				} else {
					new EasyDialog.Builder(mContext)
							.setTitle(R.string.dt_error)
							.setIcon(R.drawable.tb_permissions)
							.setMessage(R.string.dm_set_permission_error)
							.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
				break;
			default:
				break;
			}
		};
	};
	
	public ChangePermissions(Context context, FileInfo fileInfo) {
		mContext = context;
		mFileInfo = fileInfo;
		mPermissions = fileInfo.getPermissions();
		mFile = fileInfo.getFile();
	}
	
	/**
	 * Needs showDialog to have bound every checkbox first. It always returns nine characters, and
	 * each special bit changes the execute slot of its triad: with user execute checked, setuid
	 * gives "s"; without it, "S". For example, user read and write, group read and others read
	 * give "rw-r--r--".
	 */
	private String getPermString() {
		final boolean setuid = chkSetUid.isChecked();
		final boolean setgid = chkSetGid.isChecked();
		final boolean sticky = chkSticky.isChecked();
		String perm = "";
		perm += (chkUserRead.isChecked() ? "r" : "-");
		perm += (chkUserWrite.isChecked() ? "w" : "-");
		perm += (chkUserExecute.isChecked() ?
				( setuid ? "s" : "x" )
				:
				( setuid ? "S" : "-" ) );
		perm += (chkGroupRead.isChecked() ? "r" : "-");
		perm += (chkGroupWrite.isChecked() ? "w" : "-");
		perm += (chkGroupExecute.isChecked() ?
				( setgid ? "s" : "x" )
				:
				( setgid ? "S" : "-" ) );
		perm += (chkOthersRead.isChecked() ? "r" : "-");
		perm += (chkOthersWrite.isChecked() ? "w" : "-");
		perm += (chkOthersExecute.isChecked() ?
				( sticky ? "t" : "x" )
				:
				( sticky ? "T" : "-" ) );
		return perm;
	}
	
	/**
	 * Registered only when the original string has nine characters, so the text views always show
	 * the boxes' current state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final String perm = getPermString();
		permText.setText(perm);
		modeText.setText(Permissions.getPermMode(perm));
	}
	
	public void setOnPermissionChangeListener(OnPermissionChangeListener onPermissionChangeListener) {
		mOnPermissionChangeListener = onPermissionChangeListener;
	}
	
	/** (Optional) Set an {@link OnPermissionChangeListener} before calling this method. */
	public void setPermissions() {
		// Must run after showDialog, since it reads the checkboxes.
		final String permissions = getPermString();
		final String mode = Permissions.getPermMode(permissions);
		// No shell command runs and no listener callback fires when nothing changed.
		if (permissions.equals(mPermissions)) {
			Log.i(TAG, "permissions never changed. Skipped setting permissions.");
			return;
		}
		new Thread() {
			public void run() {
				Looper.prepare();
				// Updated before the outcome is known, so a failed attempt still leaves the
				// requested string as the current one.
				mPermissions = permissions;
				String path = mFile.getAbsolutePath();
				Remounter.remount(path, "rw");
				ShellCommands.chmod(path, mode);
				Permissions.FilePermission perm = Permissions.getFilePermission(path);
				String p = null;
				boolean success = false;
				if (perm != null) {
					p = perm.permissionLine;
					// A null record or a null permission line counts as failure. Otherwise the
					// read-back line must equal the requested string exactly.
					success = p != null ? p.equals(permissions) : false;
				}
				Message msg = mHandler.obtainMessage(MSG_SET_PERMS);
				Bundle data = new Bundle();
				data.putBoolean(KEY_SUCCESS, success);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			};
		}.start();
	}
	
	public void showDialog() {
		View view = View.inflate(mContext, R.layout.fb_permissions, null);
		chkUserRead = (CheckBox) view.findViewById(R.id.chkUserRead);
		chkUserWrite = (CheckBox) view.findViewById(R.id.chkUserWrite);
		chkUserExecute = (CheckBox) view.findViewById(R.id.chkUserExecute);
		chkGroupRead = (CheckBox) view.findViewById(R.id.chkGroupRead);
		chkGroupWrite = (CheckBox) view.findViewById(R.id.chkGroupWrite);
		chkGroupExecute = (CheckBox) view.findViewById(R.id.chkGroupExecute);
		chkOthersRead = (CheckBox) view.findViewById(R.id.chkOthersRead);
		chkOthersWrite = (CheckBox) view.findViewById(R.id.chkOthersWrite);
		chkOthersExecute = (CheckBox) view.findViewById(R.id.chkOthersExecute);
		chkSetUid = (CheckBox) view.findViewById(R.id.chkSetuid);
		chkSetGid = (CheckBox) view.findViewById(R.id.chkSetgid);
		chkSticky = (CheckBox) view.findViewById(R.id.chkSticky);
		permText = (TextView) view.findViewById(R.id.perm_string);
		modeText = (TextView) view.findViewById(R.id.perm_mode);
		
		CheckBox[] boxes = new CheckBox[] {
				chkUserRead, chkUserWrite, chkUserExecute,
				chkGroupRead, chkGroupWrite, chkGroupExecute,
				chkOthersRead, chkOthersWrite, chkOthersExecute
		};
		// Only a nine-character string is parsed into the boxes. Otherwise the boxes and listeners
		// are left untouched, and OK does nothing because of the length check below.
		int permLength = mPermissions.length();
		if (permLength == boxes.length) {
			// These listeners are attached before the loop, so checking a special box fires
			// onCheckedChanged while later boxes are still unset. The text views are overwritten
			// after the loop anyway.
			chkSetUid.setOnCheckedChangeListener(this);
			chkSetGid.setOnCheckedChangeListener(this);
			chkSticky.setOnCheckedChangeListener(this);
			for (int i = 0; i < permLength; ++i) {
				String lowerPerm = mPermissions.toLowerCase();
				char charLowerPerm = lowerPerm.charAt(i);
				char charOrigPerm = mPermissions.charAt(i);
				// Indices 2, 5 and 8 are the execute slots, where s or t marks setuid, setgid or
				// sticky. For example, "rwsr-xr-T" checks setuid and sticky.
				if (i == 2 && charLowerPerm == 's')
					chkSetUid.setChecked(true);
				if (i == 5 && charLowerPerm == 's')
					chkSetGid.setChecked(true);
				if (i == 8 && charLowerPerm == 't')
					chkSticky.setChecked(true);
				// Uppercase S or T means the special bit is set without execute, so that execute
				// box stays unchecked. Lowercase s or t means execute is also set.
				boolean checked = charLowerPerm == '-' || charOrigPerm == 'S' || charOrigPerm == 'T' ? false : true;
				boxes[i].setChecked(checked);
				boxes[i].setOnCheckedChangeListener(this);
			}
		}
		// Shows the original string and mode, replacing anything written by listener callbacks
		// during setup.
		permText.setText(mPermissions);
		modeText.setText(Permissions.getPermMode(mPermissions));
		mDialog = new EasyDialog.Builder(mContext).setIcon(R.drawable.tb_permissions)
				.setTitle(mFile.getName())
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
						dialog.dismiss();
						if (mPermissions.length() == 9)
							setPermissions();
					}
				})
				.show();
	}
	
}
