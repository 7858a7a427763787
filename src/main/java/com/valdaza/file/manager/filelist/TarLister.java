package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.valdaza.apps.R;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.root.openshell.OpenShell;
import com.valdaza.apps.root.openshell.command.SimpleCommand;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * TarLister class,
 * Loads data from a .tar archive
 */
public class TarLister {

    /**
     * Callback pair for load(). onStart runs on the caller's thread before the background work
     * begins, and onFinished is posted through mHandler once listing ends.
     */
    public static interface OnProgressListener {
        public void onStart();
        public void onFinished(List<FileInfo> files);
    }

    private static final String TAG = "TarLister";

    private Context mContext;
    private List<FileInfo> mTarFiles;
    private File mTarFile;

    /**
     * Static, so it is bound to the looper of whichever thread first loads this class, and
     * onFinished callbacks always run on that thread.
     */
    private static final Handler mHandler = new Handler();

    public TarLister(Context context, File tarfile) {
        mContext = context;
        mTarFile = tarfile;
    }

    /**
     * Turns an archive entry name into a rooted path with no trailing separator, e.g.
     * "./sdcard/a/" becomes "/sdcard/a". Only one leading dot is removed.
     */
    private static String correctPath(String path) {
        if (path.startsWith(".")) {
            path = path.substring(1);
        }

        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length()-1);
        }

        if (!path.startsWith(File.separator)) {
            path = new StringBuilder(File.separator).append(path).toString();
        }

        return path;
    }

    // Wraps a path in single quotes so the shell takes it literally
    private static String shellQuote(File file) {
        // Each embedded quote closes the quoted string, adds an escaped quote, and reopens it, so
        // it's becomes 'it'\''s'. This keeps spaces and shell metacharacters in the archive path
        // from being interpreted.
        return "'" + String.valueOf(file).replace("'", "'\\''") + "'";
    }

    /**
     * Returns the direct children of dir. The first pass takes entries whose parent is exactly
     * dir. The second pass adds folder entries for directories that appear only as prefixes of
     * deeper paths and have no entry of their own. A null or empty dir means the archive root.
     */
    public static List<FileInfo> getFilesInDirectory(Context context,
            List<FileInfo> allFiles, String dir) {
        List<FileInfo> files = new ArrayList<FileInfo>();

        if (dir == null || dir.equals("")) {
            dir = File.separator;
        }

        int fileDepth = FileLister.getFileDepth(dir);
        // Index into path.split(separator) of the element one level below dir. A trailing
        // separator on dir already counts as a level, so no extra step is added.
        int depth = dir.endsWith(File.separator) ? fileDepth : fileDepth + 1;

        for (FileInfo file : allFiles) {
            String parent = new File(file.getPath()).getParent();
            if (parent == null || parent.equals("")) parent = File.separator;
            if (parent.equals(dir)) {
                files.add(file);
            }
        }

        // The trailing separator keeps "/ab/x" from matching dir "/a".
        dir = dir.endsWith(File.separator) ? dir :
            new StringBuilder(dir).append(File.separator).toString();
        for (FileInfo file : allFiles) {
            String path = file.getPath();
            if (path.startsWith(dir)) {
                String fileElement;
                try {
                    // Paths with no element at that depth, such as dir itself, are skipped.
                    fileElement = path.split(File.separator)[depth];
                } catch (ArrayIndexOutOfBoundsException e) {
                    continue;
                }
                boolean add = true;
                // Skips names already present, whether real entries or earlier synthesized
                // folders. This stops one folder from being added once per file inside it.
                for (FileInfo f : files) {
                    if (f.getFilename().equals(fileElement)) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setPermissions("");
                    fileInfo.setPath(new StringBuilder(dir).append(fileElement).toString());
                    fileInfo.setFilename(fileElement);
                    fileInfo.setFileSize(0);
                    fileInfo.setGid("---");
                    fileInfo.setSizeStr("");
                    fileInfo.setDirectory(true);
                    fileInfo.setDate("");
                    fileInfo.setFileType(FileType.FileTypes.MISC);
                    fileInfo.fileSource = FileInfo.FileSource.Tar;
                    fileInfo.setFileIcon(context.getResources().getDrawable(R.drawable.fb_folder));
                    files.add(fileInfo);
                }
            }
        }

        return files;
    }

    /**
     * Lists the archive with busybox "tar -tvf" and parses one FileInfo per line. Returns null
     * when the command produced no stdout. Lines with fewer than six whitespace-separated fields
     * are ignored.
     */
    public static List<FileInfo> getTarFiles(Context context,
            File file) {
        List<FileInfo> files = new ArrayList<FileInfo>();

        String busybox = RootUtils.getBusyboxUtil(context);
        String command = new StringBuilder(busybox)
                .append(" tar -tvf ")
                .append(shellQuote(file))
                .toString();
        Shell.CommandResult result;

        // Readable archives use a normal shell, and others need root. Both calls wait up to 300000
        // ms (5 minutes) for large archives.
        if (file.canRead()) {
            result = RootHelper.execute(300000, new String[]{command});
        } else {
            result = RootHelper.executeAsRoot(300000, new String[]{command});
        }
        // If command failed to execute, return null
        if (result.stdout == null) return null;

        String lines[] = result.stdout.split("[\r\n]+");
        String dateFormatStr = "MMM dd, yyyy KK:mm:ss a";
        SimpleDateFormat formatterOutput =
                new SimpleDateFormat(dateFormatStr);

        for (String line : lines) {
            String fields[] = line.split("\\s+");
            if (fields.length >= 6) {
                // The first character of the mode string gives the entry type: 'd' for a
                // directory, 'l' for a symlink.
                char type = line.charAt(0);
                final boolean isSymlink = type == 'l';
                String linkedTo = null;
                if (isSymlink) {
                    // Symlink lines end in " -> target". The target is cut off so that path
                    // extraction below sees only the link's own name.
                    linkedTo = line.substring(line.lastIndexOf(" -> ") + 4);
                    line = line.substring(0, line.length() - (linkedTo.length() + 4));
                }
                // Taking the rest of the line from the sixth field onward keeps names that contain
                // spaces whole.
                String path = line.substring(line.lastIndexOf(fields[5]));

                String name;
                int slash = path.lastIndexOf("/");
                if (slash != -1) {
                    name = path.substring(slash + 1);
                } else {
                    name = path;
                }

                // Entries whose name ends in "/" leave an empty name here and are dropped.
                if (name.trim().equals("")) continue;

                final boolean isDir = (type == 'd' || path.endsWith("/"));

                int fileSize = 0;
                if (!isDir) {
                    try {
                        // Sizes that fail to parse, or exceed the int range, stay 0.
                        fileSize = Integer.parseInt(fields[2]);
                    } catch (NumberFormatException ex) {}
                }

                String dateStr = fields[3];
                SimpleDateFormat dummyDate =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // Expects the date and time as two fields in "yyyy-MM-dd" and "HH:mm:ss" form.
                    // On a parse failure the raw date field is shown unchanged.
                    Date date = dummyDate.parse(dateStr + " " + fields[4]);
                    dateStr = formatterOutput.format(date.getTime());
                } catch (ParseException ex) {/*Ignore*/}
                String size = Formatter.formatFileSize(context, fileSize);
                FileType.FileTypes ft = FileType.getFileType(FileUtils.getExtension(name));
                // Drops the type character, leaving only the permission bits.
                final String permissions = fields[0].substring(1, fields[0].length());
                String uid = null, gid = null;
                // The owner field is "user/group". Any other shape leaves uid and gid null.
                String ids[] = fields[1].split("/");
                if (ids.length == 2) {
                    uid = ids[0];
                    gid = ids[1];
                }
                FileInfo info = new FileInfo();
                // realPath keeps the name exactly as stored in the archive, while path is the
                // normalized form used for directory matching.
                info.realPath = path;
                info.setPermissions(permissions);
                info.setPath(correctPath(path));
                info.setFilename(name);
                info.setFileSize(fileSize);
                info.setSizeStr(size);
                info.setDirectory(isDir);
                info.setDate(dateStr);
                info.setSymlink(isSymlink);
                info.setSymlink(linkedTo);
                info.setFileType(ft);
                info.setUid(uid);
                info.setGid(gid);
                info.fileSource = FileInfo.FileSource.Tar;

                if (isDir) {
                    info.setFileIcon(context.getResources().getDrawable(R.drawable.fb_folder));
                } else {
                    info.setFileIcon(ThumbnailUtil.getThumbnail(context, info));
                }

                files.add(info);
            }
        }

        return files;
    }

    public static List<FileInfo> getTarFiles(Context context,
            String archive) {
        return getTarFiles(context, new File(archive));
    }

    /**
     * Trusts FileUtils.isTar first. Otherwise it runs "tar tf" with a 1000 ms limit, and a listing
     * still running at the timeout is taken as a valid archive.
     */
    public static boolean isTarArchive(Context context, File file) {
        boolean isTar = FileUtils.isTar(file);

        if(!isTar){
            /* Try another method */
            String busybox = RootUtils.getBusyboxUtil(context);
            String command = new StringBuilder(busybox)
                    .append(" tar tf ")
                    .append(shellQuote(file))
                    .toString();
            SimpleCommand cmd = new SimpleCommand(1000, new String[]{command});
            OpenShell shell;
            try {
                shell = file.canRead() ? OpenShell.startShell() : OpenShell.startRootShell();
            } catch (IOException e) {
                Log.i(TAG, "Error while opening the shell", e);
                return false;
            }
            try {
                shell.add(cmd).waitForFinish();
            } catch (TimeoutException e) {
                isTar = true;
                return isTar;
            } catch (Exception e) {
                Log.i(TAG, "Error while running " + command, e);
                return false;
            }
            if (!isTar) {
                Shell.CommandResult result = new Shell.CommandResult(cmd);
                if (result.success() && result.stdout != null) {
                    String out = result.stdout;
                    String lines[] = out.split("[\r\n]+");
                    // A single output line containing "tar:" is read as an error message. Longer
                    // output is rejected only when it reports an invalid tar magic.
                    if (lines.length == 1) {
                        isTar = !out.contains("tar:");
                    } else {
                        isTar = !out.contains("invalid tar magic");
                    }
                }
            }
        }
        return isTar;
    }

    public static boolean isTarArchive(Context context, String file) {
        return isTarArchive(context, new File(file));
    }

    public List<FileInfo> getTarFiles() {
        return mTarFiles;
    }

    public File getTarFile() {
        return mTarFile;
    }

    public List<FileInfo> listFrom(FileInfo dir) {
        return listFrom(dir.getPath());
    }

    public List<FileInfo> listFrom(File dir) {
        return listFrom(dir.getPath());
    }

    public List<FileInfo> listFrom(String dir) {
        // mTarFiles is set only after load() has finished listing.
        if (mTarFiles == null)
            throw new RuntimeException("You need to load the files first.");
        return getFilesInDirectory(mContext, mTarFiles, dir);
    }

    public void load() {
        load(null);
    }

    public void load(final OnProgressListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        new Thread() {
            public void run() {
                // Gives the worker thread a looper so code run inside it that requires one does
                // not fail. The loop itself is never started.
                Looper.prepare();
                // May be null if the tar command returned no output, and that null is what
                // onFinished receives.
                mTarFiles = getTarFiles(mContext, mTarFile);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(mTarFiles);
                        }
                    }
                });
            }
        }.start();
    }

}
