package com.dropbox.client2.android;

import java.io.File;

/**
 * Stand-in for the Dropbox SDK 1.x (see the README): the session of one account, whose files are
 * kept in a local folder. Sign-in is plain: a session is linked once it holds an access token.
 */
public class AndroidAuthSession {

	private final File mRoot;
	private String mAccessToken;

	public AndroidAuthSession(File root) {
		mRoot = root;
	}

	public File getRoot() {
		return mRoot;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public boolean isLinked() {
		return mAccessToken != null;
	}

	public void unlink() {
		mAccessToken = null;
	}
}
