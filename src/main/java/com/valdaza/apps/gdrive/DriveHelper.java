package com.valdaza.apps.gdrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.valdaza.apps.R;
import com.valdaza.apps.util.FileUtils;
import com.valdaza.apps.util.Helpers;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drives Google Drive through a class loaded from a dex file at run time, so every Drive call goes
 * through reflection and is looked up by method name.
 */
public class DriveHelper {
	private static final String TAG = DriveHelper.class.getName();
	private static final String DRIVE_UTIL_CLASS = "com.valdaza.apps.cloud.google.drive.DriveUtil"; 
	private static final String GDRIVE_DEX = "GoogleDrive.apk";
	
	public static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	
	public static final int REQUEST_ACCOUNT_PICKER = 1;
    public static final int REQUEST_AUTHORIZATION = 2;

    public static final String PREF_ACCOUNT_NAME = "gdrive_account_name";
    public static final String PREF_BASE_DIR = "gdrive_backup_location";

    private static volatile DriveHelper instance;
    
    private Context mContext;
    private WeakReference<Context> mContextRef;
    private File mDex;
    private SharedPreferences mSharedPrefs;
    
    private String mAccountName;
    private boolean mInitialized;
    private boolean mIsLoggedIn;
    
    private Object mDriveUtil;
    private Class mDriveUtilClass;
    
    public static String BASE_DIR = "ValdaZa Apps";
    
    public DriveHelper(Context context) {
    	// API level 8 is Android 2.2; older devices fail here before any file or preference is
    	// touched.
    	if (Build.VERSION.SDK_INT < 8) {
			throw new RuntimeException("Google Drive API is only supported on Android 2.2+");
		}
		mContextRef = new WeakReference<Context>(context);
		mContext = context.getApplicationContext();
		mDex = new File(mContext.getFilesDir(), GDRIVE_DEX);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		final String versionPref = "drive_ver";
		// The dex file is copied again from assets when the stored version differs from the
		// bundled resource or when the file is gone. The version is recorded only after a
		// successful copy, so a failed copy is retried on the next construction.
		final String currVer = mSharedPrefs.getString(versionPref, "1.0");
		final String newVer = mContext.getString(R.string.drive_ver);
		if (!currVer.equals(newVer) || !mDex.exists()) {
			if (Helpers.transferAsset(mContext, GDRIVE_DEX)) {
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString(versionPref, newVer);
				editor.commit();
			}
		}
    }

    /**
     * Creates a new folder with the given title inside the parentId.  If a new
     * folder is created, the id of the new folder will be returned, otherwise
     * null will be returned.
     * @param helper the DriveHelper instance.
     * @param title the title of the new folder.
     * @param parentId the folder to create the new folder in.
     * @return new folder id.
     */
    public static String createFolder(DriveHelper helper, String title, String parentId) throws IOException {
		// The parameter types come from the first public method with a matching name, so an
		// overloaded createFolder could resolve to the wrong one. If no method matches, paramTypes
		// stays null and getMethod looks up a no-argument method, which fails and ends in the
		// catch.
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("createFolder")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method createValdaZaAppsFolder = mDriveUtilClass.getMethod(
					"createFolder", paramTypes);
			// Arguments are passed as (drive, title, parentId). A null drive is still passed on,
			// and any failure is printed and turned into a null return rather than an IOException.
			Object result = createValdaZaAppsFolder.invoke(helper.getDriveUtil(), helper.getDrive(), title, parentId);
			// Only a String result counts as success; any other result falls through to null.
			if (result != null && result instanceof String) {
				return (String) result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Attempts to create the app folder on Google Drive. If there was a problem
     * the method will return null, otherwise the id of the folder will be returned.
     * @param helper the DriveHelper instance.
     * @return folder id of the app folder.
     */
    public static String createValdaZaAppsFolder(DriveHelper helper) throws IOException {
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("createAppFolder")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method createValdaZaAppsFolder = mDriveUtilClass.getMethod(
					"createAppFolder", paramTypes);
			// This call takes the context before the drive, unlike the other file operations.
			Object result = createValdaZaAppsFolder.invoke(helper.getDriveUtil(), helper.getContext(), helper.getDrive());
			if (result != null && result instanceof String) {
				return (String) result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Deletes the file with the given id from Google Drive.
     * @param helper the DriveHelper instance.
     * @param fileId the id of the file to delete.
     * @return boolean indicating whether or not the file was sucessfully deleted.
     */
    public static boolean deleteFile(DriveHelper helper, String fileId) {
    	// Stays false on any exception, on a null result or on a result that is not a Boolean.
    	boolean deleted = false;
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("deleteFile")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method deleteFile = mDriveUtilClass.getMethod("deleteFile", paramTypes);
			Object result = deleteFile.invoke(helper.getDriveUtil(), helper.getDrive(), fileId);
			if (result != null && result instanceof Boolean) {
				deleted = ((Boolean) result).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}
    
    /**
     * Downloads the file from the given fileId and saves to 
     * the local storage using the given path.  Returns true
     * if the file was downloaded successfully. Returns false
     * otherwise.
     * @param helper the DriveHelper instance.
     * @param fileId the fileId of the file to download.
     * @param destination the path to save the file to.
     * @return boolean indicating whether or not the file was sucessfully downloaded.
     */
    public static boolean downloadFile(DriveHelper helper, String fileId, File destination) throws IOException {
		boolean downloaded = false;
	    try {
	    	Class mDriveUtilClass = helper.getDriveUtilClass();
	    	Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("downloadFile")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method downloadFile = mDriveUtilClass.getMethod("downloadFile", paramTypes);
			Object result = downloadFile.invoke(helper.getDriveUtil(), helper.getDrive(), fileId, destination);
			if (result != null && result instanceof Boolean) {
				downloaded = ((Boolean) result).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloaded;
	}

    /**
     * Removes '/' from the beginning and end of the given String
     * @param path String to fix
     * @return fixed String
     */
    public static String fixPathForDrive(String path) {
		// Only one leading and one trailing separator is removed, so "//a//" becomes "/a/". A lone
		// "/" becomes the empty string, and a null path throws.
		String p = path;
		if (p.startsWith(File.separator)) {
			p = p.substring(1);
		}
		if (p.endsWith(File.separator)) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

    /**
     * Gets the account info.
     * @param helper the DriveHelper instance.
     * @return HashMap containing account info.
     */
    public static HashMap<String, Object> getAccountInfo(DriveHelper helper) {
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("getAccountInfo")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method getAccountInfo = mDriveUtilClass.getMethod("getAccountInfo", paramTypes);
			Object result = getAccountInfo.invoke(helper.getDriveUtil(), helper.getContext(), helper.getDrive());
			// The cast to a String-keyed map is unchecked; a map with other key or value types
			// fails only when it is read.
			if (result != null && result instanceof HashMap<?, ?>) {
				return (HashMap<String, Object>) result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Gets the id of a file with a given title in the given folder, or null
     * if none was found.
     * @param helper the DriveHelper instance.
     * @param title the title used to search for the file.
     * @param parentId the folder to search in.
     * @return fileId of the matching Drive file. 
     */
    public static String getFileId(DriveHelper helper, String title, String parentId) throws IOException {
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("getFileId")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method getFileId = mDriveUtilClass.getMethod("getFileId", paramTypes);
			Object result = getFileId.invoke(helper.getDriveUtil(), helper.getDrive(), title, parentId);
			if (result != null && result instanceof String) {
				return (String) result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Uses the given query to search for Drive files. Returns a List containing
     * all Drive files that matched the given query. If no matches were
     * found, then an empty List is returned.
     * @param helper the DriveHelper instance.
     * @param query the query used to search for files.
     * @return List of files that match the search query.
     */
    public static List<DriveFile> getFiles(DriveHelper helper, String query) {
    	// Never returns null: on failure or an unexpected result the list is empty, so an empty
    	// list does not prove that nothing matched.
    	List<DriveFile> list = new ArrayList<DriveFile>();
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("getFiles")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method getFiles = mDriveUtilClass.getMethod("getFiles", paramTypes);
			Object result = getFiles.invoke(helper.getDriveUtil(), helper.getDrive(), query);
			if (result != null && result instanceof List<?>) {
				List<HashMap<String, Object>> temp = (List<HashMap<String, Object>>) result;
				// Each map is converted without checks, so one map missing a size or date key
				// throws, lands in the catch, and leaves the list holding only the files added
				// before it.
				for (HashMap<String, Object> map : temp) {
					list.add(new DriveFile(map));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
    
    /**
     * Gets a new instance of the DriveHelper if one does not already exist. The DriveHelper
     * will check the last logged in account if it exists, but it will not prompt the user
     * to choose an account. In order to prompt the user to choose an account, you must
     * supply the Activity context and invoke init(true).
     * 
     * @param context the context used to create the DriveHelper.
     * @return DriveHelper instance.
     */
    public static DriveHelper getInstance(Context context) {
        // Double-checked locking, which the volatile field makes correct. The helper is
        // initialized without prompting, and any context passed after the first call is ignored.
        if (instance == null) {
            synchronized (DriveHelper.class) {
                if (instance == null) {
                    instance = new DriveHelper(context).init(false);
                }
            }
        }
        return instance;
    }

    /**
     * Creates a new DriveFile under the parentId of the file at the given path 
     * and returns the DriveFile information of the newly inserted file.
     * @param helper the DriveHelper instance.
     * @param parentId the folder id of the parent folder.
     * @param file the file to upload
     * @return DriveFile information.
     */
    public static DriveFile insertFile(DriveHelper helper, String parentId, File file) {
		// If the extension is unknown, MimeTypeMap yields null and the null mime type is passed
		// on.
		String ext = FileUtils.getExtension(file);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return insertFile(helper, file.getName(), null, parentId, mimeType, file.getAbsolutePath());
	}

    /**
     * Uploads a file to Google Drive with the given parameters.
     * @param helper the DriveHelper instance.
     * @param title the title of the new Drive file.
     * @param description the description of the new Drive file.
     * @param parentDirId the folder to upload the file to.
     * @param mimeType the mime type of the new Drive file.
     * @param filePath the local path of the file to upload to Drive.
     * @return DriveFile information.
     */
    public static DriveFile insertFile(DriveHelper helper, String title, String description, 
			String parentDirId, String mimeType, String filePath) {
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("insertFile")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method insertFile = mDriveUtilClass.getMethod("insertFile", paramTypes);
			// Arguments are passed in the order drive, title, description, parent, mime type,
			// path.
			Object result = insertFile.invoke(helper.getDriveUtil(), helper.getDrive(), title, 
					description, parentDirId, mimeType, filePath);
			if (result != null && result instanceof HashMap<?, ?>) {
				HashMap<String, Object> map = (HashMap<String, Object>) result;
				return new DriveFile(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static DriveFile updateFile(DriveHelper helper, String fileId, String newTitle, String newDescription, 
			String newMimeType, String newFilePath, boolean newRevision) {
		try {
			Class mDriveUtilClass = helper.getDriveUtilClass();
			Class[] paramTypes = null;
			Method[] methods = mDriveUtilClass.getMethods();
			for (Method method : methods) {
				if (method.getName().equals("updateFile")) {
					paramTypes = method.getParameterTypes();
					break;
				}
			}
			Method updateFile = mDriveUtilClass.getMethod("updateFile", paramTypes);
			// The new content's path goes before the revision flag, as the loaded method takes it.
			Object result = updateFile.invoke(helper.getDriveUtil(), helper.getDrive(), 
					fileId, newTitle, newDescription, newMimeType, newFilePath, newRevision);
			if (result != null && result instanceof HashMap<?, ?>) {
				HashMap<String, Object> map = (HashMap<String, Object>) result;
				return new DriveFile(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Context getContext() {
		Context context = mContextRef.get();
		return context != null ? context : mContext;
	}

	public Object getDrive() {
		Object drive = null;
		try {
			Class mDriveUtilClass = getDriveUtilClass();
			Method getDrive = mDriveUtilClass.getMethod("getDriveService", 
					Context.class);
			// A new service is requested on every call, not cached; a null drive is returned on
			// any failure.
			drive = getDrive.invoke(getDriveUtil(), getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drive;
	}

	/**
	 * Gets the instance of the DriveUtil Object from the GoogleDrive.apk file.
	 * @return the instance of DriveUtil.
     * @throws ClassNotFoundException if there was a problem getting the
     *  Google Drive DexClassLoader.
     * @throws IllegalAccessException if there there was a problem
     * instantiating the DriveUtil Object.
     * @throws InstantiationException if there was a problem creating a new
     * instance of the DriveUtil class.
	 */
	public Object getDriveUtil() throws ClassNotFoundException, 
			InstantiationException, IllegalAccessException {
		// Created once with the no-argument constructor and then reused. The fields are not
		// synchronized, so concurrent first calls may create more than one instance.
		if (mDriveUtil == null) {
			Class driveUtilClass = getDriveUtilClass(); 
			if (driveUtilClass != null) {
				mDriveUtil = driveUtilClass.newInstance();
			}
		}
		return mDriveUtil;
	}
	
	/**
	 * Gets the DriveUtil class from the GoogleDrive.apk file. Memoizes the class.
	 * @return the DriveUtil Class.
     * @throws ClassNotFoundException if there was a problem getting the
     *  Google Drive DexClassLoader.
	 */
	public Class getDriveUtilClass() throws ClassNotFoundException {
		if (mDriveUtilClass == null) {
			// The files directory also serves as the output directory for optimized dex code. The
			// app's own class loader is the parent, so shared framework classes such as Context
			// resolve to the same types.
			DexClassLoader driveLoader = new DexClassLoader(mDex.getAbsolutePath(), 
					mContext.getFilesDir().getAbsolutePath(), null, mContext.getClassLoader());
			mDriveUtilClass = driveLoader.loadClass(DRIVE_UTIL_CLASS);
		}
		return mDriveUtilClass;
	}

	/**
	 * Initializes the DriveHelper. If no account is known and the context is an
	 * instance of Activity, this method will prompt the user to input their Google account.
	 * @return the DriveHelper.
	 */
	public DriveHelper init() {
		return init(true);
	}
	
	/**
	 * Initializes the DriveHelper. If the context is an instance of Activity 
	 * and the <code>logInIfNeeded</code>, then this method will prompt the 
	 * user to input their Google account.  If the account is already known
	 * (based on the shared preferences), the method will check to see
	 * if an active drive instance exists.
	 * 
	 * @param logInIfNeeded flag to indicate whether or not to prompt the
	 * user to input their Google account.
	 * 
	 * @return the DriveHelper.
	 */
	public DriveHelper init(boolean logInIfNeeded) {
		// Marked initialized even when no account is found or the drive lookup fails.
		mInitialized = true;
		mAccountName = mSharedPrefs.getString(PREF_ACCOUNT_NAME, null);
		if (mAccountName != null) {
			// A saved account counts as logged in only if a Drive service can actually be obtained
			// for it.
			if (getDrive() != null) {
				mIsLoggedIn  = true;
			}
		} else {
			// The prompt needs an Activity; with any other context and no saved account, the
			// helper simply stays logged out.
			if (getContext() instanceof Activity && logInIfNeeded) {
				logIn();
			}
		}
		return this;
	}

	/**
	 * Initialized if this method has been called. Does not necessarily
	 * mean that the user is logged in.
	 * @return a boolean indicating whether the DriveHelper was initialized.
	 */
	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * The user is considered logged in once init found a saved account
	 * and a Drive service could be obtained for it.
	 * @return a boolean indicating whether the user is logged in.
	 */
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	/**
	 * Attempts to prompt the user for their Google account.
	 */
	public void logIn() {
		try {
			Class mDriveUtilClass = getDriveUtilClass();
			Method logIn = mDriveUtilClass.getMethod("logIn", 
					Activity.class);
			// The context is passed as the Activity; init calls this only when the context is an
			// Activity, but a direct call with another context fails inside invoke and is only
			// printed.
			logIn.invoke(getDriveUtil(), getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logOut() {
		SharedPreferences.Editor e = mSharedPrefs.edit();
		// Storing null for the key removes the saved account, so the next init finds no account.
		// The loaded Drive objects are kept.
		e.putString(PREF_ACCOUNT_NAME, null);
		e.commit();
		mIsLoggedIn = false;
	}
	
	/**
	 * Hands results for REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION to the loaded code.
	 * Returns true only when that code reports the result as handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		try {
			Class mDriveUtilClass = getDriveUtilClass();
			Method onActivityResult = mDriveUtilClass.getMethod("onActivityResult", 
					Activity.class, int.class, int.class, Intent.class);
			Object result = onActivityResult.invoke(getDriveUtil(), 
					getContext(), requestCode, resultCode, data);
			if (result != null && result instanceof Boolean) {
				handled = ((Boolean) result).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handled;
	}

	public DriveFile uploadFile(String parentId, File file) {
		return insertFile(this, parentId, file);
    }
}
