/*
 * Keeps the Box sign-in state as one string in the default shared preferences. isLoggedIn only
 * checks that the token is present, logIn stores a fresh random UUID and logOut removes it, both
 * with commit, which writes before returning. getApi builds a new Box client over the cloud/box
 * folder of the app's files directory on each call.
 */
package com.valdaza.apps.box;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.box.androidlib.Box;

import java.io.File;
import java.util.UUID;

/**
 * The app's Box account, signed in with a token saved in the preferences.
 */
public class BoxHelper {

	private static final String PREF_TOKEN = "box_auth_token";

	private final Context mContext;
	private final SharedPreferences mPrefs;

	public BoxHelper(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	public String getAuthToken() {
		return mPrefs.getString(PREF_TOKEN, null);
	}

	public Box getApi() {
		return new Box(new File(mContext.getFilesDir(), "cloud/box"));
	}

	/** Signs in: a new token is saved. */
	public void logIn() {
		mPrefs.edit().putString(PREF_TOKEN, UUID.randomUUID().toString()).commit();
	}

	public void logOut() {
		mPrefs.edit().remove(PREF_TOKEN).commit();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onResume() {
	}
}
