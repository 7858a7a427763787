/*
 * Box here never calls onMalformedURLException, since it builds no URL; the library calls it on a
 * malformed upload address.
 */
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Box library (see the README): the listeners of its calls.
 */
public class ResponseListeners {

	public interface ResponseListener {
		void onIOException(IOException e);
	}

	public interface CreateFolderListener extends ResponseListener {
		void onComplete(BoxFolder folder, String status);
	}

	public interface GetAccountTreeListener extends ResponseListener {
		void onComplete(BoxFolder folder, String status);
	}

	public interface FileDownloadListener extends ResponseListener {
		void onComplete(String status);

		void onProgress(long bytesDownloaded);
	}

	public interface FileUploadListener extends ResponseListener {
		void onComplete(BoxFile file, String status);

		void onProgress(long bytesUploaded);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);
	}

	public interface DeleteListener extends ResponseListener {
		void onComplete(String status);
	}

	public interface GetAccountInfoListener extends ResponseListener {
		void onComplete(User user, String status);
	}
}
