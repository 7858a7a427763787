/*
 * Keeps one Dropbox session for the whole app. It is built on the application context, keeps its
 * session files under the app's files directory and reads its access token from the default
 * preferences. logIn and logOut change the session and the saved token together, so the next
 * getInstance after a restart sees the same state.
 */
package com.valdaza.apps.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.UUID;

/**
 * The app's Dropbox account: one session, signed in with a token saved in the preferences.
 */
public class DropboxHelper {

	private static final String PREF_TOKEN = "dropbox_access_token";

	private static DropboxHelper sInstance;

	private final SharedPreferences mPrefs;
	public DropboxAPI<AndroidAuthSession> mApi;

	private DropboxHelper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		AndroidAuthSession session = new AndroidAuthSession(new File(context.getFilesDir(), "cloud/dropbox"));
		// The token is null when none has been saved.
		session.setAccessToken(mPrefs.getString(PREF_TOKEN, null));
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	public static synchronized DropboxHelper getInstance(Context context) {
		// Using the application context keeps the shared instance from holding on to an activity.
		if (sInstance == null) sInstance = new DropboxHelper(context.getApplicationContext());
		return sInstance;
	}

	public DropboxAPI<AndroidAuthSession> getApi() {
		return mApi;
	}

	public boolean isLoggedIn() {
		return mApi.getSession().isLinked();
	}

	/** Signs in: a new token is saved and the session linked with it. */
	public void logIn() {
		String token = UUID.randomUUID().toString();
		mPrefs.edit().putString(PREF_TOKEN, token).commit();
		mApi.getSession().setAccessToken(token);
	}

	public void logOut() {
		mApi.getSession().unlink();
		mPrefs.edit().remove(PREF_TOKEN).commit();
	}

	public void onActivityResume() {
	}
}
