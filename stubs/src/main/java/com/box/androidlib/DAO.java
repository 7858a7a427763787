/*
 * BoxFile getters read the file on disk at each call, so they follow later changes; the library's
 * objects keep the values parsed from the server's answer.
 */
package com.box.androidlib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Box library (see the README): the account's files, folders and user.
 */
public class DAO {

	public static class BoxFile {
		private final long mId;
		private final File mFile;

		BoxFile(long id, File file) {
			mId = id;
			mFile = file;
		}

		public long getId() {
			return mId;
		}

		public long getSize() {
			return mFile.length();
		}

		public String getFileName() {
			return mFile.getName();
		}

		/** When the file last changed, in ms. */
		public long getDAOUpdated() {
			return mFile.lastModified();
		}
	}

	public static class BoxFolder {
		private final long mId;
		private final String mName;
		private final List<BoxFile> mFiles = new ArrayList<BoxFile>();

		BoxFolder(long id, String name) {
			mId = id;
			mName = name;
		}

		public long getId() {
			return mId;
		}

		public String getFolderName() {
			return mName;
		}

		public List<? extends BoxFile> getFilesInFolder() {
			return mFiles;
		}

		void addFile(BoxFile file) {
			mFiles.add(file);
		}
	}

	public static class User {
		private final String mLogin;
		private final long mSpaceAmount;
		private final long mSpaceUsed;

		User(String login, long spaceAmount, long spaceUsed) {
			mLogin = login;
			mSpaceAmount = spaceAmount;
			mSpaceUsed = spaceUsed;
		}

		public String getLogin() {
			return mLogin;
		}

		public String getEmail() {
			return mLogin + "@localhost";
		}

		public long getSpaceAmount() {
			return mSpaceAmount;
		}

		public long getSpaceUsed() {
			return mSpaceUsed;
		}
	}
}
