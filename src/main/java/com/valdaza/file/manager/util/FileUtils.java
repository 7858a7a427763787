/*
 * Static helpers for the local filesystem and for archives: permission checks, recursive copy and
 * delete, unique copy names, name and extension parsing, gzip/tar/zip probing, zip entry listing
 * and text reading. Most methods report failure as a boolean, an empty string or an empty list
 * rather than throwing. The two copyDirectory overloads are the exception and let IOException
 * propagate; copy turns that into false. The recursive methods descend with new File(parent,
 * childName), so each level mirrors the source tree. Existence checks for copy naming go through
 * RootHelper rather than File.exists.
 */
package com.valdaza.file.manager.util;

import android.util.Log;

import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.util.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * True only when the path exists and is readable, so a missing file gives false rather than an
     * exception.
     */
    public static boolean canRead(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.canRead();
    }

    public static boolean canWrite(File file) {
        return canWrite(file.getAbsolutePath());
    }

    /**
     * A null path is treated as "/". The path counts as writable when its parent directory is
     * writable (or it has no parent, as with "/") and the file itself is either absent or
     * writable. So a file not yet created counts as writable: "/a/b.txt" with a writable "/a" and
     * no b.txt gives true.
     */
    public static boolean canWrite(String filePath) {
        filePath = filePath == null ? "/" : filePath;
        File file = new File(filePath);
        File parent = file.getParentFile();
        return (parent == null || parent.canWrite())
            && (!file.exists() || file.canWrite());
    }

    /**
     * Copies files and directories
     *
     * @param srcFile
     * @param destFile
     */
    public static boolean copy(File srcFile, File destFile) {
        // Directories go through copyDirectory, whose IOException is caught here so a failed
        // directory copy returns false. Anything else goes to copyFile, which already returns its
        // own flag.
        boolean success = false;
        if (srcFile.isDirectory()) {
            try {
                copyDirectory(srcFile, destFile);
                success = true;
            } catch (IOException e) { /* Do nothing */}
        } else {
            success = copyFile(srcFile, destFile);
        }
        return success;
    }

    /**
     * Recursively mirrors sourceLocation into targetLocation. Each directory is created with a
     * single-level mkdir, which works because the previous recursion step already created its
     * parent. Each regular file is streamed in 1024-byte chunks, and FileOutputStream overwrites
     * any existing target. Any IOException propagates to the caller.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            // list() returns null when the directory cannot be read; such a directory is skipped,
            // as in the listener overload below.
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
                }
            }
        } else {
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Callback for the listener overload of copyDirectory. It fires once per regular file, after
     * that file's bytes are written and both streams are closed; directories themselves never
     * trigger it.
     */
    public static interface OnCopiedFileListener {
        /**
         * Called when a file was copied
         *
         * @param srcFile
         *            File copied.
         * @param destFile
         *            New copied file.
         */
        public void OnCopied(File srcFile, File destFile);
    }

    /**
     * Same recursive copy as the two-argument overload, but l is passed down through every level
     * and notified after each regular file. l must be non-null whenever the tree contains a file,
     * because it is called unconditionally.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation, OnCopiedFileListener l) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), l);
                }
            }
        } else {
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            l.OnCopied(sourceLocation, targetLocation);
        }
    }

    /**
     * Copies a single file and reports any failure as false instead of throwing. Both a missing
     * source (FileNotFoundException) and a read or write error end up as false. The target is
     * created, or truncated if it already exists.
     */
    public static boolean copyFile(File sourceLocation, File targetLocation) {
        boolean success = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceLocation);
            out = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Writes content as a brand-new file: after the canWrite check, any existing file is deleted
     * and a fresh one is written through a FileWriter. The result is true only when both the write
     * and the close complete; any exception leaves it false without logging.
     */
    public static boolean createNewFile(File saveFile, String content) {
        boolean success = false;
        if (!canWrite(saveFile.getAbsolutePath())) {
            Log.d(TAG, "cannot write to " + saveFile);
        } else {
            if (saveFile.exists()) {
                saveFile.delete();
            }

            try {
                FileWriter fstream = new FileWriter(saveFile);
                BufferedWriter out = new BufferedWriter(fstream);
                out.write(content);
                out.close();
                success = true;
            } catch (Exception e) {

            }
        }
        return success;
    }

    /**
     * Deletes a file or a whole directory tree bottom-up, since File.delete only removes empty
     * directories. The result comes from deleting path itself, so a failure deep in the tree shows
     * up as that final delete returning false. Null gives false.
     */
    public static boolean deleteDirectory(File path) {
        if (path != null) {
            if (path.isDirectory()) {
                File[] children = path.listFiles();
                if (children == null) {
                    return path.delete();
                }
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        child.delete();
                    }
                }
            }
            return path.delete();
        }
        return false;
    }

    public static boolean deleteDirectory(String path) {
        return deleteDirectory(new File(path));
    }

    /**
     * Removes directories that are empty at the moment they are visited. A parent is checked
     * before its children, so with a/b where b is empty, one call deletes b but leaves a, which is
     * only empty afterwards.
     */
    public static void deleteEmptyDirectories(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null || children.length <= 0) {
                dir.delete();
            } else {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteEmptyDirectories(child.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Both fileExists overloads delegate the existence test to RootHelper.
     */
    public static boolean fileExists(File file) {
        return RootHelper.fileExists(file);
    }

    public static boolean fileExists(String path) {
        return RootHelper.fileExists(path);
    }

    /**
     * Collects the bare names (no directory part) of every file under path, at any depth, whose
     * name ends with filter. Each level's list is sorted and the merged list is sorted again. The
     * same name found in two folders appears twice, an empty filter matches every file, and a
     * missing path gives an empty list.
     */
    public static List<String> getAllFileNamesInDir(String path, String filter) {
        List<String> fileNames = new ArrayList<String>();
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isDirectory()) {
                    fileNames.addAll(getAllFileNamesInDir(file.getAbsolutePath(), filter));
                } else {
                    if (file.getName().endsWith(filter)) {
                        fileNames.add(file.getName());
                    }
                }
            }
        }
        Collections.sort(fileNames);
        return fileNames;
    }

    /**
     * Builds a free sibling name for a copy. For an existing "/d/report.txt" and copy "Copy" it
     * tries "report - Copy.txt", then "report - Copy (2).txt", "(3)" and so on until fileExists
     * reports the name free. A null copy becomes "Copy", and a source that does not exist is
     * returned unchanged.
     */
    public static File getCopyName(String srcFile, String copy) {
        File file = new File(srcFile);
        String filename = file.getName();
        String pre = filename;
        copy = copy == null ? "Copy" : copy;
        String ext = "";
        if (fileExists(srcFile)) {
            ext = getExtension(filename);
            // lastIndexOf finds the same final dot that getExtension used, so "a.tar.gz" splits
            // into pre "a.tar" and ext ".gz".
            if (!ext.equals("")) {
                ext = "." + ext;
                pre = filename.substring(0, filename.lastIndexOf("."));
            }

            // c starts at 1 so the first candidate carries no number; numbering begins at 2 on the
            // second attempt.
            int c = 1;
            do {
                String newName = pre + " - " + copy;
                if (c > 1) {
                    newName += " (" + c + ")";
                }
                newName += ext;
                file = new File(file.getParent(), newName);
                c++;
            } while (fileExists(file.getAbsolutePath()));
            return file;
        } else {
            return file;
        }
    }

    /**
     * Returns the text after the last dot, without the dot, or "" when the name has no dot.
     * "file." gives "", and ".bashrc" gives "bashrc".
     */
    public static String getExtension(String filename) {
        String ext = "";
        if (!filename.contains(".")) {
            return ext;
        }
        try {
            ext = filename.substring(filename.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {
            ext = "";
        } catch (NullPointerException e) {
            ext = "";
        }
        return ext;
    }

    /**
     * Takes what follows the last File.separator, so a path ending in the separator yields "". A
     * path with no separator goes through File.getName.
     */
    public static String getFilename(String path) {
        String name = "";
        int index = path.lastIndexOf(File.separator);
        if (index != -1) {
            name = path.substring(index + 1);
        } else {
            name = new File(path).getName();
        }
        return name;
    }

    /**
     * Cuts at the last dot, so only the final extension is removed: "a.tar.gz" becomes "a.tar",
     * and ".hidden" becomes "".
     */
    public static String getNameWithNoExtension(String name) {
        if (name.contains(".")) {
            try {
                name = name.substring(0, name.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
            } catch (NullPointerException e) {
            }
        }
        return name;
    }

    /**
     * Compares the canonical path, with symlinks resolved, against Helpers.EXTERNAL_STORAGE_PATH.
     * If canonicalisation throws, it falls back to matching the absolute path against a fixed list
     * of common mount-point prefixes.
     */
    public static boolean isFileOnExternalStorage(File file) {
        try {
            return file.getCanonicalPath().startsWith(Helpers.EXTERNAL_STORAGE_PATH);
        } catch (IOException e) {
            String[] externalStoragePaths = new String[]{"/sdcard", "/mnt/sdcard", "/storage/sdcard0", "/storage/emulated"};
            String absolutePath = file.getAbsolutePath();
            boolean isOnExternalStorage = false;
            for (String path : externalStoragePaths) {
                if (absolutePath.startsWith(path)) {
                    isOnExternalStorage = true;
                    break;
                }
            }
            return isOnExternalStorage;
        }
    }

    /**
     * A GZIPInputStream can only be constructed once it has read and checked the gzip header, so a
     * file without that header throws and the result stays false. In finally, close errors are
     * swallowed, including the NullPointerException when a stream was never opened.
     */
    public static boolean isGzip(File file) {
        boolean isGzip = false;
        FileInputStream fis = null;
        GZIPInputStream gzin = null;
        try {
            fis = new FileInputStream(file);
            gzin = new GZIPInputStream(new BufferedInputStream(fis));
            isGzip = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                gzin.close();
            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }
        return isGzip;
    }

    public static boolean isGzip(String file) {
        return isGzip(new File(file));
    }

    /**
     * Wraps the gzip stream in a TarArchiveInputStream. The result becomes true once all three
     * wrappers are constructed without an exception, and close failures are ignored as in isGzip.
     */
    public static boolean isTar(File file) {
        boolean isTar = false;
        FileInputStream fis = null;
        GZIPInputStream gzin = null;
        TarArchiveInputStream tarin = null;
        try {
            fis = new FileInputStream(file);
            gzin = new GZIPInputStream(new BufferedInputStream(fis));
            tarin = new TarArchiveInputStream(gzin);
            isTar = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                gzin.close();
                tarin.close();
            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }
        return isTar;
    }

    public static boolean isTar(String file) {
        return isTar(new File(file));
    }

    /**
     * Opening the archive is the whole test. The ZipFile is closed right after opening.
     */
    public static boolean isZipFile(String filepath) {
        try {
            new ZipFile(filepath).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the full paths of file entries (not directories) anywhere under dir, sorted. An
     * entry counts as a directory when the zip marks it so or its name ends in the separator. The
     * prefix test includes the separator, so "docs" matches "docs/a.txt" and "docs/sub/b.txt" but
     * not "docs2/c.txt". A zip that cannot be opened is logged and yields an empty list.
     */
    public static List<String> listFilesInZip(String zipPath, String dir) {
        List<String> files = new ArrayList<String>();
        try {
            ZipFile zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entry = zip.entries();
            while (entry.hasMoreElements()) {
                ZipEntry entryInZip = entry.nextElement();
                String name = entryInZip.getName();
                boolean isDir = entryInZip.isDirectory() || name.endsWith(File.separator);
                if (!isDir) {
                    if (name.startsWith(dir + File.separator)) {
                        files.add(name);
                    }
                }
            }
            zip.close();
        } catch (IOException ioe) {
            Log.i(TAG, "Error opening zip file" + ioe);
        }
        Collections.sort(files);
        return files;
    }

    /**
     * Collects the distinct first path components, sorted. An entry contributes only when it is a
     * directory or has at least two components, so a top-level "readme.txt" adds nothing while
     * "src/Main.java" adds "src". The contains check keeps duplicates out.
     */
    public static List<String> listRootDirsInZip(String zipPath) {
        List<String> roots = new ArrayList<String>();
        ZipFile zip;
        try {
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                String[] nameSplit = entryName.split(File.separator);
                String root = nameSplit[0];
                boolean addToRoots = entry.isDirectory() || entryName.endsWith(File.separator) || nameSplit.length >= 2;
                if (addToRoots) {
                    if (!roots.contains(root)) {
                        roots.add(root);
                    }
                }
            }
            zip.close();
        } catch (IOException ioe) {
            Log.e(TAG, "Error opening zip file", ioe);
        }
        Collections.sort(roots);
        return roots;
    }

    /**
     * Joins the lines with "\n", so line terminators are normalised and no trailing newline is
     * kept. A missing or unreadable file gives "". A read error part-way through is logged, and
     * the text read so far is returned.
     */
    public static String readFile(File file) {
        String text = "";
        if (!file.exists() || !file.canRead()) {
            return text;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file), 256);
            String line = br.readLine();
            text = line;
            while ((line = br.readLine()) != null) {
                text += "\n" + line;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + file);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        return text;
    }

    /**
     * Appends lines with no separator between them. getLineNumber starts at 0 and rises by one per
     * readLine, so with maxLines 2 the loop reads the lines at numbers 0, 1 and 2 and then stops
     * at 3. A missing file or a read error yields null.
     */
    public static String readFile(File file, int maxLines) {
        String text = "";
        try {
            FileReader fr = new FileReader(file);
            LineNumberReader lnr = new LineNumberReader(fr, 256);
            while (lnr.getLineNumber() <= maxLines) {
                String line = lnr.readLine();
                // stop at end of file, the line number no longer advances there
                if (line == null) {
                    break;
                }
                text += line;
            }
            lnr.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, file + " not found", e);
            text = null;
        } catch (IOException e) {
            text = null;
        }

        return text;
    }

}
