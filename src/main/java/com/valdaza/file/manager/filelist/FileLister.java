/*
 * Builds lists of FileInfo entries for a real directory, or for one directory level inside a zip,
 * rar or tar archive. Real directories are listed with toolbox `ls -l` through RootHelper, with a
 * busybox `ls` fallback, and each output line is parsed by getFileFromLine. The archive listers
 * count the separators in the requested in-archive directory and keep only the entries at that
 * depth, collapsing duplicates by name or path. The flags set by setAddParent and setOnlyListDirs
 * shape every later listing. loadFileInfo runs getFileInfo on a worker thread and posts the result
 * back through a Handler.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.apps.R;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.root.openshell.command.SimpleCommand;
import com.valdaza.file.manager.filelist.FileInfo.FileSource;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileType.FileTypes;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is used to list files using many different methods. Files are
 * listed using the native busybox or toolbox utilities, native java.
 * 
 */
public class FileLister {

	/**
	 * These tags choose which column layout getFileFromLine expects.
	 */
	private static final String BUSYBOX = "busybox";
	private static final String TOOLBOX = "toolbox";

	private static final String TAG = "FileLister";
	private Context mContext;
	/**
	 * SimpleDateFormat pattern used for every date string this class produces.
	 */
	private String  mDateFormat;
	/**
	 * When true, every listing method drops entries that are not directories.
	 */
	private boolean mOnlyListDirs;
	/**
	 * When true, each listing begins with the ".." entry built by getParent.
	 */
	private boolean mAddParent;
	/**
	 * Resolved once from RootUtils; used for the ls fallbacks and for tar.
	 */
	private String  mBusybox;
	private RootHelper mRootHelper;

	public FileLister(Context context) {
		// The default pattern gives month name, day, year and a 12-hour time with an AM/PM marker.
		this(context, "MMM dd, yyyy KK:mm:ss a");
	}

	public FileLister(Context context, String dateFormat) {
		mContext    = context;
		mDateFormat = dateFormat;
		mAddParent  = false;
		mRootHelper = new RootHelper(mContext);
		mBusybox    = RootUtils.getBusyboxUtil(context);
	}

	/**
	 * Quotes a value so the shell treats it as one literal argument.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted span, adds an escaped quote and reopens it, so
		// it's becomes 'it'\''s'. String.valueOf turns null into the literal text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Go through the path and count the number of separators
	 * 
	 * @param path
	 *            The path to check for occurrences of separator char
	 * @return The number of separators in the path
	 */
	public static int getFileDepth(String path) {
		// Counts File.separatorChar, so "a/b/c/" gives 3 and "" gives 0. The archive listers use
		// this count as the index of the child component.
		int depth = 0;
		final int len = path.length();
		for (int index = 0; index < len; index++) {
			if (path.charAt(index) == File.separatorChar) {
				depth++;
			}
		}
		return depth;
	}

	/**
	 * Parses one `ls -l` line into a FileInfo. Lines with fewer than 5 whitespace fields, such as
	 * a "total 12" header, give null, and so does any exception.
	 */
	private FileInfo getFileFromLine(String dir, String line, String which) {
		FileInfo info = null;
		try {
			String[] split = line.split("\\s+");
			if (split.length >= 5) {
				String symlink = null;
				// The first character of the permission field gives the entry type.
				boolean isSymLink = line.charAt(0) == 'l';
				boolean isDirectory = line.charAt(0) == 'd';
				if (isSymLink) {
					// The link target is the text after " -> ". Whether it counts as a directory
					// is checked on disk, and the target is cut off the line so it does not end up
					// in the file name.
					symlink = line.substring(line.lastIndexOf(" -> ") + 4);
					isDirectory = new File(symlink).isDirectory();
					line = line.substring(0, line.length() - symlink.length() - 4);
				}
				// Drops the type character and keeps the rwx part.
				String perms = split[0].substring(1, split[0].length());
				// Toolbox output has no link-count column, so owner and group sit at fields 1 and
				// 2. Busybox output has them at 2 and 3.
				String uid = which.equals(TOOLBOX) ? split[1] : split[2];
				String gid = which.equals(TOOLBOX) ? split[2] : split[3];
				int index;
				// index is the last field before the name. In toolbox output, regular files carry
				// a size column, which moves the time from field 4 to field 5. Directories, links,
				// sockets and 5-field lines have no size column. In busybox output the time or
				// year is always field 7.
				if (which.equals(TOOLBOX)) {
					index = 4;
					if (!isDirectory && !isSymLink && line.charAt(0) != 's'
							&& split.length != 5) {
						index = 5;
					}
				} else {
					index = 7;
				}
				// The name is taken as the rest of the line after that field and one space, not as
				// a split token, so names containing spaces stay whole.
				String fileName = line.substring(line.lastIndexOf(split[index])
						+ split[index].length() + 1, line.length());
				File file = new File(dir, fileName);
				// The date comes from the filesystem rather than from the ls text.
				// File.lastModified gives 0 when the file cannot be read.
				long lastModified = file.lastModified();
				String date = new SimpleDateFormat(mDateFormat)
						.format(lastModified);
				long size = 0;
				if (!isDirectory) {
					// A size that cannot be parsed leaves 0. Directories are always 0.
					String sizeString = which.equals(TOOLBOX) ? split[3]
							: split[4];
					if (sizeString != null) {
						try {
							size = Long.parseLong(sizeString);
						} catch (NumberFormatException nfe) {
						}
					}
				}
				String sizeFormatted = Formatter.formatFileSize(mContext, size);
				String extension = FileUtils.getExtension(fileName);
				FileTypes fileType = FileType.getFileType(extension);
				info = new FileInfo();
				info.setDate(date);
				info.setFile(file);
				info.setFilename(fileName);
				info.setFileSize(size);
				info.setGid(gid);
				info.setLastModified(lastModified);
				info.setPath(file.getAbsolutePath());
				info.setPermissions(perms);
				info.setSizeStr(sizeFormatted);
				info.setSymlink(symlink);
				info.setUid(uid);
				info.setDirectory(isDirectory);
				// The overload taking a String stores the link target and this boolean overload
				// stores the flag, so both calls are needed.
				info.setSymlink(isSymLink);
				info.setExtension(extension);
				info.setFileType(fileType);
				info.fileSource = FileSource.Folder;
				// The icon is requested last, once info carries its type, path and flags.
				info.setFileIcon(ThumbnailUtil.getThumbnail(mContext, info));
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed parsing " + line);
			info = null;
		}
		return info;
	}

	/**
	 * Attempts to get the size of the file with {@code du}.
	 * 
	 * @param context
	 *            The context to retrieve the busybox utility
	 * @param file
	 *            The file to check
	 * @return The size in bytes
	 */
	public static long getFileSizeWithRoot(Context context, String file) {
		// Runs `du -Hsk` through an su shell. The first field of the output is kilobytes, so an
		// output of "8  /x" gives 8192. Returns 0 when the command fails or the output does not
		// parse.
		long size = 0;
		Shell shell = new Shell("su");
		String busybox = RootUtils.getBusyboxUtil(context);
		final Shell.CommandResult res = shell.run(busybox + " du -Hsk "
				+ shellQuote(file));
		if (res.success() && res.stdout != null) {
			String sizeString = res.stdout.split("\\s+")[0];
			try {
				size = Long.parseLong(sizeString) * 1024;
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Failed parsing " + res.stdout);
			}
		}
		return size;
	}

	/**
	 * Attempts to get the size of the file with {@code du}.
	 * 
	 * @param file
	 *            The file to check
	 * @return The size in bytes
	 */
	public static long getFileSizeWithRoot(String file) {
		// Same calculation as the Context overload, but it runs through RootHelper.executeAsRoot
		// and takes busybox from the no-argument getBusyboxUtil.
		long size = 0;
		String busybox = RootUtils.getBusyboxUtil();
		String command = busybox + " du -Hsk " + shellQuote(file);
		final Shell.CommandResult res = RootHelper
				.executeAsRoot(new String[] { command });
		if (res.success() && res.stdout != null) {
			String sizeString = res.stdout.split("\\s+")[0];
			try {
				size = Long.parseLong(sizeString) * 1024;
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Failed parsing " + res.stdout);
			}
		}
		return size;
	}

	private List<FileInfo> getFilesFromStdout(String dir, String stdout,
			String which) {
		List<FileInfo> files = new ArrayList<FileInfo>();
		// Splitting on runs of CR/LF skips blank lines. Lines that fail to parse come back null
		// and are dropped.
		final String[] lines = stdout.split("[\r\n]+");
		for (String line : lines) {
			final FileInfo info = getFileFromLine(dir, line, which);
			if (info != null) {
				// Directories are always kept, and files only when mOnlyListDirs is false.
				if (info.isDirectory() || !mOnlyListDirs) {
					files.add(info);
				}
			}
		}
		return files;
	}

	/**
	 * Gets a FileInfo object for the given file location using {@code ls -l}
	 * with toolbox or busybox.
	 * 
	 * @param path
	 *            The path of the file to get information about
	 * @return A FileInfo object if successful
	 */
	public FileInfo getFileInfo(String path) {
		if (path == null)
			return null;
		Shell shell;
		// A plain shell is used when the path is readable, and a root shell otherwise.
		if (new File(path).canRead()) {
			shell = new Shell.BourneShell();
		} else {
			shell = new Shell.RootShell();
		}
		// -d makes ls describe the path itself instead of a directory's contents.
		String toolbox = "toolbox ls -l -d " + shellQuote(path);
		final Shell.CommandResult res = shell.run(toolbox);
		String stdout = res.stdout;
		String dir = new File(path).getParent();
		// getParent is null only for the root path, which is its own directory.
		if (dir == null) {
			dir = "/";
		}
		if (res.success() && stdout != null) {
			return getFileFromLine(dir, stdout, TOOLBOX);
		}
		// The busybox fallback runs only when toolbox failed. Its exit status is ignored and any
		// output is parsed.
		String busybox = mBusybox + " ls -l -d " + shellQuote(path);
		stdout = shell.run(busybox).stdout;
		if (stdout != null) {
			return getFileFromLine(dir, stdout, BUSYBOX);
		}
		return null;
	}

	/**
	 * Builds the ".." row with the back icon and an empty path when there is no parent. It never
	 * returns null, so the null checks in the archive listers always pass.
	 */
	public FileInfo getParent(String path) {
		String parent = new File(path).getParent();
		FileInfo info = new FileInfo();
		info.setDirectory(true);
		info.setFilename("..");
		@SuppressWarnings("deprecation")
		Drawable drawable = mContext.getResources().getDrawable(
				R.drawable.fb_back);
		info.setFileIcon(drawable);
		info.setPath((parent == null) ? "" : parent);
		info.setFileSize(0);
		info.setExtension("");
		return info;
	}

	/**
	 * path is the archive file and directory is a slash-terminated prefix inside it. Only entries
	 * whose separator count equals the depth of directory are kept: for "a/" (depth 1), "a/b.txt"
	 * yields cname "b.txt".
	 */
	public List<FileInfo> getRarFiles(String path, final String directory) {
		final List<FileInfo> files = new ArrayList<FileInfo>();
		final int depth = getFileDepth(directory);
		if (mAddParent && getParent(directory) != null) {
			files.add(getParent(directory));
		}
		Archive archive = null;
		try {
			archive = new Archive(new File(path));
			// An encrypted archive lists nothing beyond the optional parent entry. Individually
			// encrypted entries are skipped.
			if (!archive.isEncrypted()) {
				for (FileHeader entry : archive.getFileHeaders()) {
					if (entry.isEncrypted())
						continue;
					String name = entry.isUnicode() ? entry.getFileNameW()
							: entry.getFileNameString();
					boolean isDir = entry.isDirectory();
					// Backslash separators are normalised to '/' so that the depth count and the
					// split agree.
					name = name.replaceAll("\\\\", "/");
					if (getFileDepth(name) != depth)
						continue;
					String cname;
					try {
						cname = name.split("/")[depth];
					} catch (ArrayIndexOutOfBoundsException aie) {
						continue;
					}
					if (name.startsWith(directory)) {
						boolean add = true;
						// A linear scan over the rows already added keeps one row per component
						// name.
						for (FileInfo info : files) {
							if (info.getFilename().equals(cname)) {
								add = false;
								break;
							}
						}
						if (add) {
							FileInfo info = new FileInfo();
							long size = (isDir) ? 0 : entry.getUnpSize();
							String date = new SimpleDateFormat(mDateFormat)
									.format(entry.getMTime().getTime());
							String sizeString = Formatter.formatFileSize(
									mContext, size);
							// Directory paths get a trailing slash so they can be passed back as
							// the directory argument.
							String filepath = directory + cname
									+ ((isDir) ? "/" : "");
							FileTypes fileType = FileType.getFileType(FileUtils
									.getExtension(cname));
							if (isDir || !mOnlyListDirs) {
								info.setPath(filepath);
								info.setFilename(cname);
								info.setFileSize(size);
								info.setSizeStr(sizeString);
								info.setDirectory(isDir);
								info.setDate(date);
								info.setFileType(fileType);
								info.setFileIcon(ThumbnailUtil.getThumbnail(
										mContext, info));
								info.fileSource = FileSource.Rar;
								files.add(info);
							}
						}
					}
				}
			} else {
				Log.i(TAG, path + "is encrypted");
			}
		} catch (RarException e) {
			Log.e(TAG, "Failed reading " + path, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed reading " + path, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed reading " + path, e);
		} finally {
			// The archive is closed on every path, including after failures.
			if (archive != null) {
				try {
					archive.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed closing " + path, e);
				}
			}
		}
		return files;
	}

	/**
	 * Lists all the contents of a tar file.
	 * 
	 * @param tarPath
	 *            The full path to the tar file
	 * @param dir
	 *            The directory in the tar file to list
	 * @return A list of FileInfo objects resulting from the parsing of the tar
	 *         file
	 */
	public List<FileInfo> getTarFiles(String tarPath, final String dir) {
		// Parses `tar -tvf` output. Fields are read as permissions, owner, size, date, time and
		// name. A root shell is used when the tar file is unreadable.
		final List<FileInfo> tarFiles = new ArrayList<FileInfo>();
		final int depth = getFileDepth(dir);
		File tar = new File(tarPath);
		if (mAddParent && getParent(dir) != null) {
			tarFiles.add(getParent(dir));
		}
		Shell shell;
		if (tar.canRead()) {
			shell = new Shell.BourneShell();
		} else {
			shell = new Shell.RootShell();
		}
		String stdout = shell.run(mBusybox + " tar -tvf " + shellQuote(tarPath)).stdout;
		if (stdout != null) {
			for (String line : stdout.split("[\r\n]+")) {
				String[] split = line.split("\\s+");
				if (split.length >= 6) {
					// Taking the substring from the last occurrence of field 5 keeps spaces inside
					// names.
					String path = line.substring(line.lastIndexOf(split[5]));
					int size = 0;
					try {
						size = Integer.parseInt(split[2]);
					} catch (NumberFormatException nfe) {
					}
					String cname;
					try {
						// The component at index depth is the child name: with dir "a/" (depth 1),
						// "a/c.txt" gives "c.txt". Shorter paths are skipped.
						cname = path.split("/")[depth];
					} catch (ArrayIndexOutOfBoundsException aie) {
						continue;
					}
					if (path.startsWith(dir)) {
						boolean add = true;
						for (FileInfo info : tarFiles) {
							if (info.getFilename().equals(cname)) {
								add = false;
								break;
							}
						}
						if (add) {
							FileInfo info = new FileInfo();
							boolean isDir = line.charAt(0) == 'd'
									|| line.endsWith("/");
							String filepath = dir + cname + ((isDir) ? "/" : "");
							String sizeStr = Formatter
									.formatFileSize(mContext, isDir ? 0 : size);
							String date = split[3];
							// Fields 3 and 4 are parsed as yyyy-MM-dd HH:mm:ss and reformatted. On
							// failure the raw date field is kept.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							try {
								Date d = sdf.parse(split[3] + " " + split[4]);
								date = new SimpleDateFormat(mDateFormat)
										.format(d.getTime());
							} catch (ParseException pe) {
								Log.e(TAG, "Failed parsing date: " + split[3]
										+ " " + split[4], pe);
							}
							FileTypes fileType = FileType.getFileType(FileUtils
									.getExtension(cname));
							String perms = split[0]
									.substring(1, split[0].length());
							if (isDir || !mOnlyListDirs) {
								info.setPermissions(perms);
								info.setPath(filepath);
								info.setFilename(cname);
								info.setFileSize(isDir ? 0 : size);
								info.setSizeStr(sizeStr);
								info.setDirectory(isDir);
								info.setDate(date);
								info.setFileType(fileType);
								info.fileSource = FileSource.Tar;
								info.setFileIcon(ThumbnailUtil.getThumbnail(
										mContext, info));
								tarFiles.add(info);
							}
						}
					}
				}
			}
		}

		return tarFiles;
	}

	/**
	 * directory "" means the archive root, otherwise a slash-terminated prefix. cname starts as
	 * the entry name relative to directory, and len counts the separators left in it.
	 */
	public List<FileInfo> getZipFiles(String zipPath, final String directory) {
		final List<FileInfo> zipFiles = new ArrayList<FileInfo>();
		final int depth = getFileDepth(directory);
		if (mAddParent && getParent(directory) != null) {
			zipFiles.add(getParent(directory));
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				boolean add = false;
				boolean isDir = entry.isDirectory();
				String name = entry.getName();
				String cname = null;
				int len = 0;
				if (directory.equals("")) {
					cname = name;
					len = getFileDepth(cname);
				} else {
					if (name.startsWith(directory)) {
						cname = name.substring(directory.length(),
								name.length());
						len = getFileDepth(cname);
					} else {
						continue;
					}
				}
				// A directory entry with exactly one separator left, such as "sub/", is an
				// immediate subdirectory and is shown as "sub".
				if (isDir && len == 1) { // Get the directory when it's the
											// first parent dir
					cname = cname.replace("/", "");
					add = true;
				} else if (!isDir && len == 0) { // Get the file when it's the
													// first parent dir
					add = true;
				} else if (!isDir && len >= 1) { // Get the directory of the
													// files in it
					String[] split = name.split("/");
					int count = split.length;
					if (count >= depth) {
						String path = "";
						for (int i = 0; i < count; i++) {
							if (i > depth) {
								break;
							}
							path += split[i] + "/";
						}
						add = true;
						for (FileInfo info : zipFiles) {
							if (info.getPath().equals(path)) {
								add = false;
								break;
							}
						}
						if (add) {
							cname = split[depth];
							isDir = true;
							name = path;
						}
					}
				}
				if (add) {
					FileInfo info = new FileInfo();
					// Directories, including synthesized ones, report size 0.
					long size = (isDir) ? 0 : entry.getSize();
					String sizeString = Formatter.formatFileSize(mContext, size);
					long lastModified = entry.getTime();
					String date = new SimpleDateFormat(mDateFormat)
							.format(lastModified);
					String ext = FileUtils.getExtension(cname);
					FileTypes fileType = FileType.getFileType(ext);
					if (isDir || !mOnlyListDirs) {
						info.setPath(name);
						info.setFilename(cname);
						info.setSizeStr(sizeString);
						info.setFileSize(size);
						info.setDirectory(isDir);
						info.setDate(date);
						info.setFileType(fileType);
						info.setFileIcon(ThumbnailUtil.getThumbnail(mContext,
								info));
						// For a synthesized directory, the attached entry is the file entry that
						// revealed it.
						info.setZipEntry(entry);
						info.fileSource = FileSource.Zip;
						zipFiles.add(info);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Error opening zip file", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing zip file", e);
				}
			}
		}
		return zipFiles;
	}

	public List<FileInfo> listFiles(String dir) {
		List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		File directory = new File(dir);
		// The parent row depends only on whether File reports a parent.
		if (mAddParent && new File(dir).getParent() != null) {
			fileInfoList.add(getParent(dir));
		}
		// The trailing slash lets getFileFromLine join dir and name directly.
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		// Get the toolbox (non-root if possible)
		String toolbox = "toolbox ls -l -a " + shellQuote(dir);
		SimpleCommand r;
		// A readable directory uses RootHelper.runCommands, and anything else uses
		// runRootCommands. The busybox fallback below makes the same choice.
		if (directory.canRead()) {
			r = RootHelper.runCommands(new String[] { toolbox });
		} else {
			r = RootHelper.runRootCommands(new String[] { toolbox });
		}
		String stdout = r.getOutput();
		// Toolbox output is accepted only with exit code 0. The busybox fallback accepts any
		// non-null output.
		if (r.getExitCode() == 0 && stdout != null) {
			// Get a list of files!
			fileInfoList.addAll(getFilesFromStdout(dir, stdout, TOOLBOX));
		} else {
			// Fall back to busybox
			String busybox = mBusybox + " ls -l -A " + shellQuote(dir);
			if (directory.canRead()) {
				r = RootHelper.runCommands(new String[] { busybox });
			} else {
				r = RootHelper.runRootCommands(new String[] { busybox });
			}
			stdout = r.getOutput();
			if (stdout != null) {
				// Get a list of files
				fileInfoList.addAll(getFilesFromStdout(dir, stdout, BUSYBOX));
			}
		}

		return fileInfoList;
	}

	public void loadFileInfo(final File file, final OnFileLoadListener listener) {
		// Created on the calling thread, so the callback runs there. That thread needs a Looper,
		// as the Handler constructor requires.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final FileInfo fileInfo = getFileInfo(file.getAbsolutePath());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// fileInfo is null when both ls attempts fail or the output does not
						// parse.
						listener.onFinshed(fileInfo);
					}
				});
			}
		}.start();
	}

	/**
	 * Affects only listings made after the call.
	 */
	public void setAddParent(boolean addParentDir) {
		mAddParent = addParentDir;
	}

	public void setOnlyListDirs(boolean onlyListDirs) {
		mOnlyListDirs = onlyListDirs;
	}

	/**
	 * Callback for loadFileInfo. onFinshed is delivered on the thread that called loadFileInfo.
	 */
	public interface OnFileLoadListener {
		public void onStart();

		public void onFinshed(FileInfo fileInfo);
	}

}
