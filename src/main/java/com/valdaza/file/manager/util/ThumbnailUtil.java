package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.file.manager.filelist.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * <div>
 * {@link ThumbnailUtil} is a simple class for creating icons and thumbnails. You can pass a {@link FileInfo} to {@link #getThumbnail(Context, FileInfo)}
 * to auto-generate the icon based on file information.
 * </div>
 * 
 */
public class ThumbnailUtil {

	private static final String TAG = "ThumbnailUtil";
	
	/**
	 * <div>List of commonly used names for app icons.</div>
	 */
	private static final String COMMON_APPICON_NAMES[] = new String[] { "ic_launcher.png", "app_icon.png", "appicon.png", "launcher_icon.png", "launchericon.png", "default_icon.png", "main_icon.png", "bt_share.png", "ic_logo.png", "ic_main.png", "ic_launcher_" };

	private static final String APP_FOLDERS[][] = { { "romtoolbox", "com.example.liberty.toolboxpro" }, { "romtoolbox", "com.example.liberty.toolbox" }, { "clockworkmod", "com.sampledev.rommanager" }, { "TitaniumBackup", "com.demodev.TitaniumBackup" }, { "TunnyBrowser", "mobi.mgeek.TunnyBrowser" }, { "SpeedSoftware", "com.speedsoftware.rootexplorer" }, { "App_Manager", "com.example.liberty.toolboxpro" }, { "App_Manager", "com.example.liberty.toolbox" }, { "gospel-library", "org.lds.ldssa" } };

	/**
	 * <div>Decodes an image file, downsampled so that it is roughly no larger than 64x64 pixels.</div>
	 * 
	 * @param path
	 *            Path of image file
	 * @return {@link Drawable} of the image, or null if it could not be loaded
	 */
	public static Drawable decodeToDrawable(String path) {
		BitmapDrawable drawable = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns
			// no bitmap, so the image is read twice: once for size, once for pixels.
			BitmapFactory.decodeFile(path, opts);
			// Ceiling of each side over 64 gives the per-axis shrink factor; e.g. a 300x130 image
			// gives height 3 and width 5, so inSampleSize becomes 5 and the decode is about 60x26.
			int height = (int) Math.ceil(opts.outHeight / (float) 64);
			int width = (int) Math.ceil(opts.outWidth / (float) 64);
			// When both factors are 1 or less the image already fits, so inSampleSize keeps its
			// default and the file is decoded at full size.
			if (height > 1 || width > 1) {
				// The larger factor is used so that both sides end up at or under roughly 64
				// pixels.
				if (height > width) {
					opts.inSampleSize = height;
				} else {
					opts.inSampleSize = width;
				}
			}
			// Must be reset before the second decode, or it would again return only bounds and no
			// pixels.
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			drawable = new BitmapDrawable(bitmap);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError while loading image: '" + path + "'");
		} catch (Exception e) {
			Log.e(TAG, "Failed loading image: '" + path + "'");
		}
		return drawable;
	}

	/**
	 * Draw the app icon of the specified package name at the top left corner of the background {@link Drawable}.
	 * 	
	 * @param packageManager {@link PackageManager} to get the icon of the specified package name.
	 * @param bgDrawable {@link Drawable} to draw the app icon on the top left corner of the drawable.
	 * @param packageName {@link String} The package name of the app which icon should be drawn.
	 * @return {@link Drawable} Background drawable with app icon in the top left corner, return 
	 * 		null if there is any error.
	 */
	public static Drawable drawAppIconOnDrawable(PackageManager packageManager, Drawable bgDrawable, String packageName){
		try{
			Drawable appIcon = packageManager.getApplicationIcon(packageName);
			// The cast assumes the package icon is a BitmapDrawable; any other drawable type
			// throws ClassCastException, which the generic catch turns into null.
			Bitmap appIconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) appIcon).getBitmap(), 40, 40, true);
			
			// The background is fixed at 72x72 and the app icon at 40x40, so the icon covers the
			// top-left part of the background.
			Bitmap bg = Bitmap.createScaledBitmap(((BitmapDrawable) bgDrawable).getBitmap(), 72, 72, true);
			Bitmap source = drawBitmapOnBitmap(bg, appIconBitmap);
			BitmapDrawable drawable = new BitmapDrawable(source);
			return drawable;
		} catch (PackageManager.NameNotFoundException e){
			// An unknown package name gives null without logging, unlike the other failures.
			return null;
		} catch (OutOfMemoryError e){
			Log.e(TAG, "Error getting thumbnail for " + packageName, e);
			return null;
		} catch (Exception e){
			Log.e(TAG, "Error getting thumbnail for " + packageName, e);
			return null;
		}
	}
	
	/**
	 * <div>Draws a bitmap onto a bitmap.</div>
	 * 
	 * @param bitmap
	 *            the bottom bitmap
	 * @param bitmap2
	 *            the bitmap to draw on top of bitmap
	 * @return {@link Bitmap}
	 */
	public static Bitmap drawBitmapOnBitmap(Bitmap bitmap, Bitmap bitmap2) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		// Only bitmaps taller than 73 pixels shrink the canvas by a quarter; e.g. 100x100 becomes
		// 75x75, so the bottom bitmap drawn at full size is cropped at the right and bottom edges.
		// The 72-pixel backgrounds passed in by this class never shrink.
		if (height > 73) {
			height = (int) (height - height * 0.25);
			width = (int) (width - width * 0.25);
		}
		Bitmap source = Bitmap.createBitmap(width, height, bitmap.getConfig());
		Canvas canvas = new Canvas(source);
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		// Drawn second so it lands above the bottom bitmap, with both anchored at the top-left
		// corner.
		canvas.drawBitmap(bitmap2, 0f, 0f, null);
		return source;
	}

	/**
	 * <div>Draws a resource to a bitmap.</div>
	 * 
	 * @param res
	 *            from context
	 * @param bitmap
	 *            The bitmap which the resource is to be drawn on
	 * @param resID
	 *            id of the resource
	 * @return {@link Bitmap}
	 */
	public static Bitmap drawResourceOnBitmap(Resources res, Bitmap bitmap, int resID) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPurgeable = true;
		options.inDither = false;
		options.inInputShareable = true;
		// A 12 KiB scratch buffer handed to the decoder for this resource decode.
		options.inTempStorage = new byte[12 * 1024];
		return drawBitmapOnBitmap(bitmap, BitmapFactory.decodeResource(res, resID, options));
	}

	/**
	 * @param zipFile
	 *            the {@code ZipFile}
	 * @param zipEntry
	 *            the {@code ZipEntry}
	 * @return {@link Bitmap} application icon from apk
	 */
	public static Bitmap getApkIconFromZip(ZipFile zipFile, ZipEntry zipEntry) {
		Bitmap appIcon = null;
		try {
			// The entry is read as a nested zip, so the icon is searched inside an archive stored
			// within zipFile, not among zipFile's own entries.
			ZipInputStream inStream = new ZipInputStream(zipFile.getInputStream(zipEntry));
			ZipEntry entry;
			while ((entry = inStream.getNextEntry()) != null) {
				if (entry != null && !entry.isDirectory()) {
					String name = entry.getName();
					String[] parts = name.split("/");
					// Only names with exactly three path segments are considered, such as
					// a/b/icon.png; deeper or shallower entries are skipped.
					if (parts.length == 3) {
						String icon = parts[2];
						// A commonly named icon wins right away; a plain icon.png is kept as a fallback
						for (String common : COMMON_APPICON_NAMES) {
							// A substring match, so the entry "ic_launcher_" matches any file
							// whose name contains that prefix.
							if (icon.contains(common)) {
								// decodeStream reads from the current entry of inStream, which
								// holds only that entry's bytes.
								return BitmapFactory.decodeStream(inStream);
							}
						}
						// Each later icon.png replaces the earlier one, so the last icon.png in
						// the archive wins when no common name is found.
						if (icon.equals("icon.png")) {
							appIcon = BitmapFactory.decodeStream(inStream);
						}
					}
				}
			}
			return appIcon;
		} catch (NullPointerException e) {
			Log.e(TAG, "Extracting file: zipEntry is null", e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Extracting file: Error opening zip file - FileNotFoundException: ", e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Extracting file: Error opening zip file - IOException: ", e);
			e.printStackTrace();
		}
		return appIcon;
	}

	/**
	 * <div>
	 * Gets the application icon for the specified path. Returns null if OutOfMemoryError is thrown
	 * or if there was a problem accessing the file.
	 * </div>
	 * 
	 * @param packageManager
	 *            pass in the package manager so bitmaps are not duplicated
	 * @param path
	 *            path to app
	 * @return {@link Drawable}
	 */
	public static Drawable getAppIcon(PackageManager packageManager, String path) {
		PackageInfo pack = packageManager.getPackageArchiveInfo(path, 0);
		if (pack != null) {
			final ApplicationInfo app = pack.applicationInfo;
			// Setting both source paths points resource loading at the archive file so loadIcon
			// can read its icon; this is done only on API level 8 and above.
			if (Build.VERSION.SDK_INT >= 8) {
				app.sourceDir = path;
				app.publicSourceDir = path;
			}
			Drawable icon = null;
			try {
				icon = app.loadIcon(packageManager);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError while loading icon: '" + path + "'");
			}
			return icon;
		}
		return null;
	}
	
	/**
	 * Gets the application icon for the specified {@link FileInfo} who points to a
	 * classes.dex file. Returns null if OutOfMemoryError is thrown
	 * or if there was a problem accessing the file.
	 * 
	 * @param packageManager
	 *            pass in the package manager so bitmaps are not duplicated
	 * @param fileInfo
	 * 			  The {@link FileInfo} that points to a classes.dex file.
	 * @return {@link Drawable} The Drawable on success, null on failure.
	 */
	public static Drawable getAppIconFromDexFile(PackageManager packageManager, FileInfo fileInfo){
		Drawable drawable = null;
		try{
			String filename = "/" + fileInfo.getFilename().replace("@classes.dex", "").replaceAll("@", "/");
			File file = new File(filename);
			if (file.exists()){
				Drawable apkIcon = getAppIcon(packageManager, filename);
				if (apkIcon != null){
					// Same 40-over-72 layering as drawAppIconOnDrawable, with the FileInfo's own
					// icon as the background.
					Bitmap appIcon = Bitmap.createScaledBitmap(((BitmapDrawable)apkIcon).getBitmap(),
							40, 40, true);
					Bitmap bgBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)fileInfo.getFileIcon()).getBitmap(),
							72, 72, true);
					Bitmap combinedBitmap = drawBitmapOnBitmap(bgBitmap, appIcon);
					BitmapDrawable combinedDrawable = new BitmapDrawable(combinedBitmap);
					drawable = combinedDrawable;
				}
			}
		} catch (OutOfMemoryError e){
			Log.e(TAG, "Error getting thumbnail for " + fileInfo.getPath());
		} catch (ClassCastException e){
			Log.e(TAG, "Error getting thumbnail for " + fileInfo.getPath());
		}
		return drawable;
		
	}
	/**
	 * <div>Returns the bitmap of file in a zip file.</div>
	 * 
	 * @param zipPath
	 *            path of zip file in file system
	 * @param fileInZip
	 *            name of file to get from zip file
	 * @return {@link Bitmap}
	 */
	public static final Bitmap getBitmapFromZip(String zipPath, String fileInZip) {
		Bitmap bitmap = null;
		ZipInputStream inStream = null;
		try {
			inStream = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			try {
				while ((entry = inStream.getNextEntry()) != null) {
					String entryName = entry.getName();
					// Matching is exact, so fileInZip must be the full entry path including
					// folders.
					if (entryName.equals(fileInZip)) {
						// Only the first matching entry is decoded; the loop then stops.
						bitmap = BitmapFactory.decodeStream(inStream);
						break;
					}
				}
				inStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Error getting bitmap from zipEntry", e);
			} finally {
				try {
					// Closing happens again here and in the outer finally; the empty catches
					// absorb the repeat close and the null stream left when opening the file
					// failed.
					inStream.close();
				} catch (NullPointerException e) {
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error getting bitmap from zipEntry", e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Error getting bitmap from zipEntry", e);
		} finally {
			try {
				inStream.close();
			} catch (NullPointerException e) {
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	/**
	 * <div>Create a new Drawable from the specified file in the specified zip file.</div>
	 * 
	 * @param res
	 *            {@link Resources} from Context
	 * @param zipPath
	 *            path of zip file in file system
	 * @param fileInZip
	 *            name of file to get from zip file
	 * @return {@link Drawable}
	 */
	public static final Drawable getDrawableFromZip(Resources res, String zipPath, String fileInZip) {
		Bitmap bitmap = getBitmapFromZip(zipPath, fileInZip);
		if (bitmap != null) {
			return new BitmapDrawable(res, bitmap);
		}
		return null;
	}

	/**
	 * <div>Gets the drawable in {@code R.drawable} based on the file extension provided.</div>
	 * <div>
	 * This just calls {@link FileType#getFileType(String)} and passes the returned file type to {@link #getIconFromFileType(Resources, FileType.FileTypes)} and returns the result of that call.
	 * </div>
	 * 
	 * @param ext
	 *            file extension to get icon of
	 * @return drawable icon of extension
	 */
	public static Drawable getIconFromExtension(Resources res, String ext) {
		return getIconFromFileType(res, FileType.getFileType(ext));
	}

	/**
	 * <div>Gets the drawable in {@code R.drawable} based on the file type provided.</div>
	 * 
	 * @param fileType
	 *            type of file to get icon of
	 * @return drawable icon of file type
	 */
	public static Drawable getIconFromFileType(Resources res, FileType.FileTypes fileType) {
		Drawable drawable;
		// A null fileType throws NullPointerException at the switch; any type without a case gets
		// the generic file icon.
		switch (fileType) {
		case TEXT:
			drawable = res.getDrawable(R.drawable.fb_txt);
			break;
		case IMAGE:
			drawable = res.getDrawable(R.drawable.fb_image);
			break;
		case VIDEO:
			drawable = res.getDrawable(R.drawable.fb_video);
			break;
		case AUDIO:
			drawable = res.getDrawable(R.drawable.fb_audio);
			break;
		case ZIP:
			drawable = res.getDrawable(R.drawable.fb_zip);
			break;
		case FONT:
			drawable = res.getDrawable(R.drawable.fb_font);
			break;
		case WEB:
			drawable = res.getDrawable(R.drawable.fb_web);
			break;
		case WORD_DOC:
			drawable = res.getDrawable(R.drawable.fb_docx);
			break;
		case SPREADSHEET:
			drawable = res.getDrawable(R.drawable.fb_xls);
			break;
		case SYSTEM:
			drawable = res.getDrawable(R.drawable.fb_system);
			break;
		case TAR:
			drawable = res.getDrawable(R.drawable.fb_tar);
			break;
		case SCRIPT:
			drawable = res.getDrawable(R.drawable.fb_script);
			break;
		case DATABASE:
			drawable = res.getDrawable(R.drawable.fb_database);
			break;
		case PDF:
			drawable = res.getDrawable(R.drawable.fb_pdf);
			break;
		case APK:
			// APK files reuse the default app icon rather than a file-browser icon.
			drawable = res.getDrawable(R.drawable.sym_def_app_icon);
			break;
		case JAR:
			drawable = res.getDrawable(R.drawable.fb_jar);
			break;
		case RAR:
			drawable = res.getDrawable(R.drawable.fb_rar);
			break;
		default:
			drawable = res.getDrawable(R.drawable.fb_file);
			break;
		}
		return drawable;
	}

	/**
	 * Gets the specified icon for the {@link FileInfo}
	 * 
	 * @param context A {@link Context} to do resource checking
	 * @param pm A {@link PackageManager} to get the icon for known app folders.
	 * @param fileInfo The {@link FileInfo} which needs a specified icon
	 * @return {@link Drawable}, null if no special icon is needed for the specified {@link FileInfo}
	 */
	public static Drawable getSpecialIcon(Context context, PackageManager pm, FileInfo fileInfo){
		boolean appFolder = false;
		
		Drawable appFolderIcon = null;
		
		if (fileInfo.isDirectory()){
			// The first folder name that matches wins, so for "romtoolbox" and "App_Manager" the
			// earlier package listed is the one tried.
			for (int i = 0; i < APP_FOLDERS.length; i++){
				if (fileInfo.getFilename().equals(APP_FOLDERS[i][0])){
					appFolder = true;
					appFolderIcon = drawAppIconOnDrawable(pm, fileInfo.getFileIcon(), APP_FOLDERS[i][1]);
					break;
				}
			}
		}
		
		// A matching app folder returns here even when the icon could not be built, so the caller
		// gets null and no path overlay is tried.
		if (appFolder){
			return appFolderIcon;
		}
		
		Drawable overlay = null;
		
		// Choose overlay
		if(fileInfo.isDirectory()){
			String path = fileInfo.getPath();
			// Overlays depend on exact absolute paths; a trailing slash or any other spelling does
			// not match.
			if(path.equals("/system/bin") || path.equals("/system/xbin") || path.equals("/data/bin") || path.equals("/data/local/bin")){													
				overlay = context.getResources().getDrawable(R.drawable.fb_script);																												
			}else if(path.equals("/system/app") || path.equals("/data/app") || path.equals("/data/app-private")){													
				overlay = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
			}														
		}
		
		Drawable icon = null;
		
		if(overlay != null){
			Drawable bottom = fileInfo.getFileIcon();
			try{
				Bitmap bOverlay = Bitmap.createScaledBitmap(((BitmapDrawable) overlay).getBitmap(), 40, 40, true);
				Bitmap bBottom = Bitmap.createScaledBitmap(((BitmapDrawable) bottom).getBitmap(), 72, 72, true);
				Bitmap bZip = drawBitmapOnBitmap(bBottom,bOverlay);
				BitmapDrawable dZip = new BitmapDrawable(bZip);
				icon = dZip;
			}catch(OutOfMemoryError e){
				Log.e(TAG,"Failed getting icon",e);
			}
		}
		
		// Null means no special icon applies, or building it ran out of memory.
		return icon;
	}
	/**
	 * <div>Gets the icon for the file represented by the {@link FileInfo}.</div>
	 * <div>Directories get an icon based on their directory type, all other files a generic icon based on their file type.</div>
	 * 
	 * @param fileInfo
	 *            the {@link FileInfo} which represents the file
	 * @return {@link Drawable} thumbnail for the file
	 */
	public static Drawable getThumbnail(Context context, FileInfo fileInfo) {
		Resources res = context.getResources();
		Drawable thumbnail;
		if (fileInfo.isDirectory()) {
			// Directories are chosen by path, while files are chosen by the FileType already
			// stored in the FileInfo.
			switch (FileType.getDirectoryType(fileInfo.getPath())) {
			case EXTERNAL_STORAGE_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_sdcard);
				break;
			case DOWNLOAD_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_download_folder);
				break;
			case PICTURE_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_pic_folder);
				break;
			case MUSIC_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_audio_folder);
				break;
			case VIDEO_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_video_folder);
				break;
			case DOCUMENTS_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_doc_folder);
				break;
			case FONT_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_font_folder);
				break;
			case SYSTEM_DIR:
				thumbnail = res.getDrawable(R.drawable.fb_system_folder);
				break;
			default:
				thumbnail = res.getDrawable(R.drawable.fb_folder);
				break;
			}
		} else {
			thumbnail = getIconFromFileType(res, fileInfo.getFileType());
		}
		return thumbnail;
	}

	/**
	 * <div>Gets the icon for a file.</div>
	 * <div>
	 * Builds a {@link FileInfo} for the file and passes it to {@link #getThumbnail(Context, FileInfo)}.
	 * </div>
	 * 
	 * @param file
	 *            file from file system to get thumbnail of
	 * @return {@link Drawable} thumbnail for the file
	 */
	public static Drawable getThumbnail(Context context, File file) {
		String ext = FileUtils.getExtension(file.getName());
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFilename(file.getName());
		fileInfo.setPath(file.getAbsolutePath());
		fileInfo.setExtension(ext);
		// The file type is taken from the extension alone, without reading file contents.
		fileInfo.setFileType(FileType.getFileType(ext));
		fileInfo.setDirectory(file.isDirectory());
		return getThumbnail(context, fileInfo);
	}
	/**
	 * @param videoPath
	 * @return Drawable of thumbnail from video
	 */
	public static Drawable getVidioThumbnail(String videoPath) {
		Drawable bitmap = null;
		// Below API level 8 no thumbnail is made and null is returned.
		if(Build.VERSION.SDK_INT>= 8){
			// A null thumbnail, such as for an unreadable video, still ends up wrapped in a
			// BitmapDrawable.
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);					
			BitmapDrawable bDrawable = new BitmapDrawable(thumbnail);
			bitmap = (Drawable)bDrawable;
		}
		return bitmap;
	}
	/**
	 * <div>Saves the passed bitmap to the file system as a png.</div>
	 * 
	 * @param bitmap
	 *            the bitmap to save to the file system
	 * @param path
	 *            path to save the bitmap in the file system
	 * @return {@code true} if the file successfully saved, {@code false} if there was a problem
	 */
	public static final boolean saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream outStream = new FileOutputStream(path);
			// The quality value 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
