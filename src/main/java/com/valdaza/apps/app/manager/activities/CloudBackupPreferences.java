/*
 * Shows the cloud backup settings screen, where the user signs in to or out of Box, Dropbox and
 * Google Drive and views each account's details. onCreate builds the three helpers, finds the six
 * preferences by key, sets each login title and enables each account-info item from login state,
 * and registers this activity for clicks and preference changes. A click routes to login, logout
 * or an account-info loader, and the loaders show a progress dialog and then a result dialog.
 * Preference changes are copied into static settings fields of the backup classes, so those take
 * effect at once in the running process.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.format.Formatter;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.cloud.box.BoxAppBackup;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class CloudBackupPreferences extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences						mSharedPrefs;
	private Prefs									mPrefs;

	private DropboxHelper							mDropboxHelper;
	private DriveHelper								mDriveHelper;
	private BoxHelper								mBoxHelper;

    /**
     * Set in onCreate and used by the dialogs and size formatting in the account-info callbacks,
     * which have no activity reference of their own.
     */
    private static Context context;
	/**
	 * Written by the Drive worker thread and read by the posted runnable that shows the dialog. It
	 * is not cleared, so a call that finds no info reuses the previous picture.
	 */
	private Drawable									mDriveUserPic;

	private Preference								mPrefBoxLogin, mPrefBoxAccountInfo,
													mPrefDropboxLogin, mPrefDropboxAccountInfo,
													mPrefDriveLogin, mPrefDriveAccountInfo;

	/**
	 * These keys must match the preference keys in the pref_cloud_backup XML, or findPreference
	 * returns null and onCreate fails when it sets the click listeners.
	 */
	private static final String						KEY_BOX_ACCOUNT_INFO = "box_account_info",
													KEY_LOGIN_TO_BOX = "login_to_box",
													KEY_DROPBOX_ACCOUNT_INFO = "dropbox_account_info",
													KEY_LOGIN_TO_DROPBOX = "login_to_dropbox",
													KEY_GDRIVE_ACCOUNT_INFO = "gdrive_account_info",
													KEY_LOGIN_TO_GDRIVE = "login_to_gdrive";

	/**
	 * Static handler used to send each account-info result from its worker thread back to the
	 * handler's own thread, where the dialog is built.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Shows a progress dialog, then asks Box for the account details. The progress dialog is
	 * always dismissed; any status other than "get_account_info_ok" with a non-null user, or an
	 * IOException, is shown as an error.
	 */
	private void loadBoxAccountInfo() {
		final EasyDialog progressDialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.loading).show();
		mBoxHelper.getApi().getAccountInfo(mBoxHelper.getAuthToken(),
				new GetAccountInfoListener() {
					@Override
					public void onIOException(IOException e) {
						progressDialog.dismiss();
						new EasyDialog.Builder(context)
								.setIcon(R.drawable.box)
								.setTitle(R.string.box)
								.setMessage("Error: " + e.getMessage())
								.setPositiveButton(R.string.db_close,
										EasyDialog.DIALOG_DISMISS_LISTENER).show();

					}

					@Override
					public void onComplete(User user, String status) {
						if (status.equals("get_account_info_ok") && user != null) {
							StringBuffer s = new StringBuffer();
							String totalAmount = Formatter.formatFileSize(context,
									user.getSpaceAmount());
							String used = Formatter.formatFileSize(context,
									user.getSpaceUsed());
							s.append("Login: " + user.getLogin());
							s.append("\n");
							s.append("E-mail: " + user.getEmail());
							s.append("\n");
							s.append("Space amount: " + totalAmount);
							s.append("\n");
							s.append("Space used: " + used);
							s.append("\n");

							progressDialog.dismiss();
							new EasyDialog.Builder(context)
									.setIcon(R.drawable.box)
									.setTitle(R.string.box)
									.setMessage(s.toString())
									.setPositiveButton(R.string.db_close,
											EasyDialog.DIALOG_DISMISS_LISTENER).show();
						} else {
							progressDialog.dismiss();
							new EasyDialog.Builder(context)
									.setIcon(R.drawable.box)
									.setTitle(R.string.box)
									.setMessage("Error: " + status)
									.setPositiveButton(R.string.db_close,
											EasyDialog.DIALOG_DISMISS_LISTENER).show();
						}
					}
				});
	}

	/**
	 * Fetches the URL's content as a stream and decodes it into a Drawable. Any exception,
	 * including a null or malformed URL, is swallowed and null is returned, so the Drive dialog
	 * then shows no icon.
	 */
	private Drawable loadDrawableFromUrl(String url) {
		Drawable picDrawable = null;
		try {
			URL nurl = new URL(url);
			InputStream is = (InputStream) nurl.getContent();
			picDrawable = Drawable.createFromStream(is, "src name");
		} catch (Exception e) {

		}
		return picDrawable;
	}

	/**
	 * Drive account details are fetched on a new thread. The dialog text is "Total quota" and
	 * "Used quota" on success, the exception message on failure, or empty when getAccountInfo
	 * returns null.
	 */
	private void loadDriveAccountInfo() {
		final EasyDialog progressDialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.loading).show();
		new Thread() {
			@Override
			public void run() {
				// Gives the worker thread a Looper, which any Handler created on that thread
				// needs.
				Looper.prepare();
				final StringBuilder infoBuilder = new StringBuilder();
				try {
					HashMap<String, Object> info = DriveHelper
							.getAccountInfo(mDriveHelper);
					if (info != null) {
						String url = (String) info.get("picture_url");
						String total = (String) info.get("total_quota_str");
						String used = (String) info.get("used_quota_str");
						mDriveUserPic = loadDrawableFromUrl(url);
						infoBuilder.append("Total quota: " + total);
						infoBuilder.append("\n");
						infoBuilder.append("Used quota: " + used);
					}
				} catch (Exception e) {
					infoBuilder.append("Error: " + e.getMessage());
				}
				// The dismiss and the new dialog run through mHandler, after the work is done,
				// instead of on the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						new EasyDialog.Builder(context)
								.setIcon(mDriveUserPic)
								.setTitle(R.string.google_drive)
								.setMessage(infoBuilder.toString())
								.setPositiveButton(R.string.db_close,
										EasyDialog.DIALOG_DISMISS_LISTENER).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Asks Dropbox for account details on a worker thread. quota and quotaNormal are byte counts,
	 * which formatFileSize turns into readable sizes. Any exception, including a failed network
	 * call, becomes an "Error:" message in the same dialog.
	 */
	private void loadDropboxAccountInfo() {
		final EasyDialog progressDialog = new EasyDialog.Builder(context)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.loading).show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				DropboxAPI<AndroidAuthSession> api = mDropboxHelper.getApi();
				final StringBuilder s = new StringBuilder();
				try {
					DropboxAPI.Account account = api.accountInfo();
					String total = Formatter.formatFileSize(context,
							account.quota);
					String used = Formatter.formatFileSize(context,
							account.quotaNormal);
					s.append("Name: " + account.displayName);
					s.append("\n");
					s.append("Quota: " + total);
					s.append("\n");
					s.append("Normal Quota: " + used);
					s.append("\n");
				} catch (Exception e) {
					s.append("Error: " + e.getMessage());
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						new EasyDialog.Builder(context)
								.setIcon(R.drawable.dropbox)
								.setTitle(R.string.dropbox)
								.setMessage(s.toString())
								.setPositiveButton(R.string.db_close,
										EasyDialog.DIALOG_DISMISS_LISTENER).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Each login preference works as a toggle. When signed in, its title offers logout and its
	 * account-info item is enabled. When signed out, the title offers login and account info is
	 * disabled, so the account-info loaders only run while a helper reports it is logged in.
	 */
	private void setBoxLoginPreferenceTitle() {
		if (mBoxHelper.isLoggedIn()) {
			mPrefBoxLogin.setTitle(R.string.pt_logout_of_box);
			mPrefBoxAccountInfo.setEnabled(true);
		} else {
			mPrefBoxLogin.setTitle(R.string.pt_login_to_box);
			mPrefBoxAccountInfo.setEnabled(false);
		}
	}

	private void setDriveLoginPreferenceTitle() {
		if (mDriveHelper.isLoggedIn()) {
			mPrefDriveLogin.setTitle(R.string.pt_logout_of_gdrive);
			mPrefDriveAccountInfo.setEnabled(true);
		} else {
			mPrefDriveLogin.setTitle(R.string.pt_login_to_gdrive);
			mPrefDriveAccountInfo.setEnabled(false);
		}
	}

	private void setDropboxLoginPreferenceTitle() {
		if (mDropboxHelper.isLoggedIn()) {
			mPrefDropboxLogin.setTitle(R.string.pt_logout_of_dropbox);
			mPrefDropboxAccountInfo.setEnabled(true);
		} else {
			mPrefDropboxLogin.setTitle(R.string.pt_login_to_dropbox);
			mPrefDropboxAccountInfo.setEnabled(false);
		}
	}

	/**
	 * When the Drive helper handles the result, it is rebuilt with init(false) before its title is
	 * refreshed, so the new login state is picked up. Box only needs its title refreshed. Both
	 * helpers get the same result, and each decides whether it owns it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDriveHelper != null
				&& mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
			mDriveHelper = new DriveHelper(this).init(false);
			setDriveLoginPreferenceTitle();
		}
		if (mBoxHelper != null
				&& mBoxHelper.onActivityResult(requestCode, resultCode, data)) {
			setBoxLoginPreferenceTitle();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_cloud_backup);

		mDropboxHelper = DropboxHelper.getInstance(this);
		mDriveHelper = new DriveHelper(this).init(false);
		mBoxHelper = new BoxHelper(this);
		mPrefs = new Prefs(this);
		mSharedPrefs = mPrefs.getSharedPreferences();
		context = this;

		PreferenceScreen ps = getPreferenceScreen();

		mPrefBoxLogin = ps.findPreference(KEY_LOGIN_TO_BOX);
		mPrefBoxAccountInfo = ps.findPreference(KEY_BOX_ACCOUNT_INFO);

		mPrefDropboxLogin = ps.findPreference(KEY_LOGIN_TO_DROPBOX);
		mPrefDropboxAccountInfo = ps.findPreference(KEY_DROPBOX_ACCOUNT_INFO);

		mPrefDriveLogin = ps.findPreference(KEY_LOGIN_TO_GDRIVE);
		mPrefDriveAccountInfo = ps.findPreference(KEY_GDRIVE_ACCOUNT_INFO);

		setBoxLoginPreferenceTitle();
		setDropboxLoginPreferenceTitle();
		setDriveLoginPreferenceTitle();

		// Registered after the titles are set. onDestroy unregisters it.
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

		mPrefBoxLogin.setOnPreferenceClickListener(this);
		mPrefBoxAccountInfo.setOnPreferenceClickListener(this);

		mPrefDropboxLogin.setOnPreferenceClickListener(this);
		mPrefDropboxAccountInfo.setOnPreferenceClickListener(this);

		mPrefDriveLogin.setOnPreferenceClickListener(this);
		mPrefDriveAccountInfo.setOnPreferenceClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPrefs.getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref == mPrefBoxLogin) {
			if (mBoxHelper.isLoggedIn()) {
				mBoxHelper.logOut();
				setBoxLoginPreferenceTitle();
			} else {
				mBoxHelper.logIn();
			}
			return true;
		} else if (pref == mPrefBoxAccountInfo) {
			loadBoxAccountInfo();
		} else if (pref == mPrefDropboxLogin) {
			if (mDropboxHelper.isLoggedIn()) {
				mDropboxHelper.logOut();
				setDropboxLoginPreferenceTitle();
			} else {
				mDropboxHelper.logIn();
			}
			return true;
		} else if (pref == mPrefDropboxAccountInfo) {
			loadDropboxAccountInfo();
		} else if (pref == mPrefDriveLogin) {
			if (mDriveHelper.isLoggedIn()) {
				mDriveHelper.logOut();
				setDriveLoginPreferenceTitle();
			} else {
				mDriveHelper.logIn();
			}
		} else if (pref == mPrefDriveAccountInfo) {
			loadDriveAccountInfo();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the helpers process the return to this screen before the Box and Dropbox titles are
		// recomputed, so a sign-in finished while the activity was paused shows up. The Drive
		// title is refreshed in onActivityResult instead.
		mDropboxHelper.onActivityResume();
		mBoxHelper.onResume();
		setBoxLoginPreferenceTitle();
		setDropboxLoginPreferenceTitle();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {

		// Determine which preference has changed
		if (key.equals("dropbox_backup_location")) {
			// Forces a trailing separator. For example, "Backups" is stored back as "Backups/",
			// and a repeat call for this key then leaves it unchanged. The current static value
			// serves as the default when the key is missing.
			String location = mPrefs.getString(key,
					DropboxBackupUtil.BACKUP_DIR);
			if (!location.endsWith(File.separator)) {
				location += File.separator;
				mPrefs.setString(key, location);
			}
			DropboxBackupUtil.BACKUP_DIR = location;
		} else if (key.equals("cloud_backups_local_backups")) {
			// The preference stores "keep local backups" while the field means "delete after
			// upload", so the value is inverted both ways. The default is the negated current
			// field, so a missing key keeps it as it is. For example, DELETE_BACKUP_AFTER_UPLOAD
			// true gives a default keep of false, and the field stays true.
			boolean keep = mPrefs.getBoolean(key,
					!CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD);
			CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD = !keep;
		} else if (key
				.equals("cloud_backups_save_when_restoring")) {
			boolean save = mPrefs.getBoolean(key,
					CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING);
			CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING = save;
		} else if (key
				.equals("cloud_backup_app_data")) {
			boolean upload = mPrefs.getBoolean(key,
					CloudAppHelper.UPLOAD_APPLICATION_DATA);
			CloudAppHelper.UPLOAD_APPLICATION_DATA = upload;
		} else if (key.equals("gdrive_backup_location")) {
			DriveHelper.BASE_DIR = mPrefs.getString(key,
					DriveHelper.BASE_DIR);
		} else if (key.equals("box_backup_location")) {
			BoxAppBackup.BOX_BACKUP_FOLDER = mPrefs.getString(key,
					BoxAppBackup.BOX_BACKUP_FOLDER);
		}
	}
}
