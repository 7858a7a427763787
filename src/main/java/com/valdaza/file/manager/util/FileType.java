/*
 * Maps file extensions to FileTypes and directory paths to Directories by scanning lookup tables
 * whose row order mirrors the enum order, so the row index i holding a match becomes the constant
 * values()[i]. The last constant of each enum, MISC and NORMAL_DIR, has no row and is returned
 * when nothing matches. Adding or reordering a constant therefore needs the same change in
 * FILE_EXTENSIONS or DIRECTORIES. isFileOnExternalStorage reuses the external storage row as a
 * path prefix.
 */
package com.valdaza.file.manager.util;

import com.valdaza.file.manager.Constants;

import java.io.File;
import java.io.IOException;

public class FileType {

	public static enum FileTypes { TEXT, IMAGE, VIDEO, AUDIO, ZIP, FONT, WEB,
		WORD_DOC, SPREADSHEET, SYSTEM, TAR, SCRIPT, DATABASE, PDF, APK, JAR,
		RAR, MISC }
	
	public static final String[] TEXT_EXTENSIONS = { "doc", "docx", "log",
		"msg", "odt", "pages", "rtf", "tex", "txt", "wpd", "wps" };
	public static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg",
		"bmp", "gif", "jfif", "tif", "tiff", "ico", "yuv", "thm", "dds" };
	public static final String[] VIDEO_EXTENSIONS = { "3g2", "3gp", "asf",
		"asx", "avi", "flv", "mov", "mp4", "mpg", "mpeg", "mpeg-4", "rm",
		"srt", "swf", "vob", "wmv" };
	public static final String[] AUDIO_EXTENSIONS = { "aif", "iff", "flac",
		"m3u", "m4a", "mid", "mp2", "mp3", "mpa", "ogg", "ra", "wv", "wav",
		"wma" };
	public static final String[] ZIP_EXTENSIONS = { "7z", "bz2", "zip", "zipx" };
	public static final String[] FONT_EXTENSIONS = { "ttf", "otf", "fon", "fnt" };
	public static final String[] WEB_EXTENSIONS = { "css", "html", "js",
		"php", "rss", "xhtml", "xml" };
	/**
	 * doc and docx also appear in TEXT_EXTENSIONS, which is scanned first, so getFileType returns
	 * TEXT for them; likewise bz2 resolves to ZIP rather than TAR.
	 */
	public static final String[] WORD_DOC_EXTENSIONS = { "doc", "docx" };
	public static final String[] SPREADSHEET_EXTENSIONS = { "xltx", "fcs",
		"ots", "xlr", "xls", "xlsb", "xlshtml", "xlsm", "xlsmhtml", "xlsx" };
	public static final String[] SYSTEM_EXTENSIONS = { "cfg", "conf", "ini",
		"inf", "prf", "sys", "prop" };
	public static final String[] TAR_EXTENSIONS = { "tar", "gz", "bz2", "lz",
		"tgz", "tbz", "taz", "tlz", "txz", "lzma" };
	public static final String[] SCRIPT_EXTENSIONS = { "bsh", "sh", "ash", "rc"};
	public static final String[] DATABASE_EXTENSIONS = { "db", "sql", "sqlite" };
	public static final String[] PDF_EXTENSIONS = { "pdf" };
	public static final String[] APK_EXTENSIONS = { "apk" };
	public static final String[] JAR_EXTENSIONS = { "jar" };
	public static final String[] RAR_EXTENSIONS = { "rar" };
	/**
	 * Row i must hold the extensions for FileTypes.values()[i]; the 17 rows cover all 18 constants
	 * except MISC, which is left as the fallback.
	 */
	public static final String[][] FILE_EXTENSIONS = {
		TEXT_EXTENSIONS,
		IMAGE_EXTENSIONS,
		VIDEO_EXTENSIONS,
		AUDIO_EXTENSIONS,
		ZIP_EXTENSIONS,
		FONT_EXTENSIONS,
		WEB_EXTENSIONS,
		WORD_DOC_EXTENSIONS,
		SPREADSHEET_EXTENSIONS,
		SYSTEM_EXTENSIONS,
		TAR_EXTENSIONS,
		SCRIPT_EXTENSIONS,
		DATABASE_EXTENSIONS,
		PDF_EXTENSIONS,
		APK_EXTENSIONS,
		JAR_EXTENSIONS,
		RAR_EXTENSIONS
	};
	
	public static enum Directories { EXTERNAL_STORAGE_DIR, DOWNLOAD_DIR,
		PICTURE_DIR, MUSIC_DIR, VIDEO_DIR, DOCUMENTS_DIR, FONT_DIR, SYSTEM_DIR,
		NORMAL_DIR }
	
	public static final String[] EXTERNAL_STORAGE_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE };
	public static final String[] DOWNLOAD_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE + "/" + "download" };
	public static final String[] PICTURE_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE + "/" + "dcim",
		Constants.EXTERNAL_STORAGE + "/" + "pictures" };
	public static final String[] MUSIC_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE + "/" + "music",
		Constants.EXTERNAL_STORAGE + "/" + "ringtones",
		Constants.EXTERNAL_STORAGE + "/" + "podcasts" };
	public static final String[] VIDEO_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE + "/" + "video",
		Constants.EXTERNAL_STORAGE + "/" + "movies" };
	public static final String[] DOCUMENT_DIRECTORIES = {
		Constants.EXTERNAL_STORAGE + "/" + "documents" };
	public static final String[] FONT_DIRECTORIES = {
		"/system/fonts" };
	public static final String[] SYSTEM_DIRECTORIES = {
		"/system" };
	/**
	 * Row i must hold the paths for Directories.values()[i]; the 8 rows cover every constant
	 * except NORMAL_DIR.
	 */
	public static final String[][] DIRECTORIES = {
		EXTERNAL_STORAGE_DIRECTORIES,
		DOWNLOAD_DIRECTORIES,
		PICTURE_DIRECTORIES,
		MUSIC_DIRECTORIES,
		VIDEO_DIRECTORIES,
		DOCUMENT_DIRECTORIES,
		FONT_DIRECTORIES,
		SYSTEM_DIRECTORIES
	};
	
	public static Directories getDirectoryType(final String path) {
		final File temp = new File(path);
		String absPath;
		try {
			// Canonicalising resolves relative segments and links so different spellings of one
			// directory compare equal; if it fails, the path is compared exactly as given.
			absPath = temp.getCanonicalPath();
		} catch (IOException ioe) {
			absPath = path;
		}
		
		final int len = DIRECTORIES.length;
		for (int i = 0; i < len; i++) {
			for (String dir : DIRECTORIES[i]) {
				// Only the path is lowercased, so table entries must be lowercase to match, and
				// the whole path must be equal: a path equal to the dcim entry returns PICTURE_DIR
				// (row 2), while any folder inside it returns NORMAL_DIR.
				if (dir.equals(absPath.toLowerCase())) {
					return Directories.values()[i];
				}
			}
		}
		
		return Directories.NORMAL_DIR;
	}
	
	public static FileTypes getFileType(final String extension) {
		
		// The extension is expected without its dot: "PNG" lowercases to "png" and matches row 1,
		// IMAGE, while ".png" falls through to MISC.
		if (extension==null || extension.equals("")) return FileTypes.MISC;
		
		final String str = extension.toLowerCase();
		
		final int len = FILE_EXTENSIONS.length;
		for (int i = 0; i < len; i++) {
			for (String ext : FILE_EXTENSIONS[i]) {
				if (ext.equals(str)) {
					return FileTypes.values()[i];
				}
			}
		}
		
		return FileTypes.MISC;
	}
	
	public static boolean isFileOnExternalStorage(final File file) {
		
		if (file != null) {
			
			String path;
			try {
				
				path = file.getCanonicalPath();
				
			} catch (IOException e) {
				
				// getAbsolutePath declares no IOException, so a path is always available for the
				// prefix test, though it may still contain unresolved links or dot segments.
				path = file.getAbsolutePath();
			}
			
			for (final String directory : EXTERNAL_STORAGE_DIRECTORIES) {
				
				// Unlike getDirectoryType this is a case-sensitive prefix test, so any file below
				// the external storage root counts, not only the root itself.
				if (path.startsWith(directory)) return true;
			}
		}
		
		return false;
	}
}
