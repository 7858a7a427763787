package com.valdaza.apps.util;

import android.os.StatFs;
import android.util.Log;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    
    public final static String COPY_TAG = "Copy";
    private static final String TAG = "FileUtils";

    /**
     * Checks that the specified file can be read
     * 
     * @param file
     * @return true - if file can be read, false - otherwise
     */
    public static boolean canRead(File file){
        // A missing file reports false here rather than relying on canRead alone.
        if(file.exists() && file.canRead()){
            return true;
        }
        return false;
    }

    /**
     * Checks that the specified file can be read
     * 
     * @param path Path of file to be read
     * @return true - if file can be read, false - otherwise
     */
    public static boolean canRead(String path){
        return canRead(new File(path));
    }

    /**
     * Checks that the specified file can be written to
     * 
     * @param file
     * @return true - if file can be written to, false - otherwise
     */
    public static boolean canWrite(File file){
        // An existing file is judged on its own permission; a file not yet created is judged by
        // whether its parent directory is writable.
        if(file.exists()){
            return file.canWrite();
        }else{
            String parent = file.getParent();
            // A bare relative name such as "a.txt" has no parent, so the filesystem root is
            // checked instead.
            if(parent == null){
                parent = File.separator;
            }
            return new File(parent).canWrite();
        }
    }

    /**
     * Checks that the specified file can be written to
     * 
     * @param path Path of file to be written to
     * @return true - if file can be written to, false - otherwise
     */
    public static boolean canWrite(String path){
        // A null path is treated as the filesystem root rather than passed to the File
        // constructor.
        if(path == null){
            path = File.separator;
        }
        return canWrite(new File(path));
    }
    
    /**
     * Copies a file or directory to the specified destination
     * @param source Source file or directory
     * @param destination Target file or directory (new name of the content to be created)
     * @return True on success, false otherwise
     */
    public static boolean copy(File source, File destination)
    {
        // Directories go through copyDirectory, whose IOException becomes false; plain files go
        // through copyFile, which already returns a boolean.
        if (source.isDirectory())
        {
            try {
                copyDirectory(source, destination);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        
        return copyFile(source, destination);
    }
    
    // Copies all files under srcDir to dstDir.
    // If dstDir does not exist, it will be created.
    public static void copyDirectory(File srcDir, File dstDir) throws IOException {
        // Recurses once per child, so nested folders are recreated level by level; mkdir only
        // creates one level, which is enough because the parent is made before its children.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdir();
            }

            // list() returns null if the directory cannot be read, which makes the loop below
            // throw.
            String[] children = srcDir.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(srcDir, children[i]),
                        new File(dstDir, children[i]));
            }
        } else {
            // A non-directory source is copied byte for byte, overwriting any existing
            // destination.
            InputStream in = new FileInputStream(srcDir);
            OutputStream out = new FileOutputStream(dstDir);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the loop stops on anything not positive.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Streams are closed only on the success path; an exception while copying leaves them
            // open.
            in.close();
            out.close();
        }
    }
    
    /**
     * Copies a file to a new location.<br>
     * This method copies the contents of the specified source file to the specified destination file. If the
     * destination file exists, then this method will overwrite it.
     * 
     * @param src the source file
     * @param dest the destination file
     * @return True on success, false on io error
     */
    public static boolean copyFile(File src, File dest) {
        // Any open or copy failure, including a missing source, yields false instead of an
        // exception.
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Closing the output flushes the written bytes, so a failure here also returns false.
            in.close();
            out.close();

            return true;
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Recursively delete a file or directory.
     * 
     * @param dir
     * @return True on success, false otherwise
     */
    public static boolean deleteDirectory(File dir) {
        // A null argument returns false without touching the filesystem.
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // An unreadable directory cannot be listed, so only a delete of the directory
                // itself is attempted.
                if (files == null) {
                    return dir.delete();
                }
                // Results of child deletions are ignored; a failed child leaves the directory
                // non-empty and the final delete then reports false.
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            // Plain files reach this line directly and are deleted as is.
            return dir.delete();
        }
        return false;
    }

    /**
     * Recursively delete any empty folders; starting from the specified directory.
     * 
     * @param dirPath
     */
    public static void deleteEmptyDirectories(String dirPath) {
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Only a directory with no entries at all is removed; one holding any file is kept.
            if (files == null || files.length <= 0) {
                dir.delete();
                return;
            } else {
                // Children are visited but the parent is not checked again afterwards, so a parent
                // emptied by this pass stays until the next call.
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteEmptyDirectories(file.getAbsolutePath());
                    }
                }
            }
        }
    }
    
    /**
     * Uses the "Copy" tag to check for an available file name. For example: if /sdcard/generic.txt was used as the argument,
     * then a file /sdcard/generic - Copy.txt would be used if it doesn't already exist. If it does exist, a number will be
     * appended to the file name "generic - Copy (2).txt". This will continue to increment the number until a valid file
     * name is found.
     * 
     * @param file
     * @return
     */
    public static File getCopyFile(File file) {
        return getCopyFile(file, COPY_TAG);
    }
    
    /**
     * The same as {@link #getCopyFile(File)} but instead of using the "Copy" tag you can specify another.
     * 
     * @param file
     * @param tag
     * @return
     */
    public static File getCopyFile(File file, String tag) {
        // A file name that is not taken yet is returned unchanged.
        if (file.exists()) {
            
            int i = 1;
            String fileNoExt = getNameWithNoExtension(file.getName());
            String fileExt = getExtension(file.getName());
            String fileParent = file.getParent();
            // The dot is added back only when there was an extension, so "notes" becomes "notes -
            // Copy" with no trailing dot.
            fileExt = (fileExt.equals("")) ? fileExt : "." + fileExt;
            fileParent = (fileParent == null) ? File.separator : fileParent;
            // A null tag falls back to "Copy".
            tag = (tag == null) ? COPY_TAG : tag;
            String newName = null;
            
            do {
                newName = fileNoExt + " - " + tag;
                // The first candidate carries no number; the counter is 2 on the second try,
                // giving "generic - Copy (2).txt".
                if (i > 1) {
                    newName += String.format(" (%d)", i);
                }
                newName += fileExt;
                file = new File(fileParent, newName);
                
                i++;
            } while (file.exists());
        }
        return file;
    }
    
    /**
     * The same as {@link #getCopyFile(File)} but instead of using a {@link File} as the argument it uses a {@link String}
     * path instead.
     * 
     * @param filePath
     * @return
     */
    public static File getCopyFile(String filePath) {
        return getCopyFile(new File(filePath), COPY_TAG);
    }
    
    /**
     * The same as {@link #getCopyFile(File)} but instead of using a {@link File} as the argument it uses a {@link String}
     * path instead. You can also specify your own tag to use instead of the default "Copy".
     * 
     * @param filePath
     * @param tag
     * @return
     */
    public static File getCopyFile(String filePath, String tag) {
        return getCopyFile(new File(filePath), tag);
    }
    
    /**
     * Get file extension
     * 
     * @param file
     * @return
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Get file extension using the file's name
     * 
     * @param fileName
     * @return
     */
    public static String getExtension(String fileName) {
        String ext = "";
        // Names without a dot have no extension; "archive.tar.gz" yields "gz" because the last dot
        // is used.
        if (!fileName.contains(".")) {
            return ext;
        }
        try {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {

        } catch (NullPointerException e) {

        }
        return ext;
    }
    
    /**
     * Get the name of the specified file with no extension.
     * 
     * @param file
     * @return
     */
    public static String getNameWithNoExtension(File file) {
        return getNameWithNoExtension(file.getName());
    }

    /**
     * Get the name with no extension
     * 
     * @param fileName
     * @return
     */
    public static String getNameWithNoExtension(String fileName) {
        // Everything before the last dot is kept, so "archive.tar.gz" gives "archive.tar" and
        // ".nomedia" gives an empty string.
        String name = fileName;
        if (!fileName.contains(".")) {
            return name;
        }
        try {
            name = fileName.substring(0, fileName.lastIndexOf("."));
        } catch (IndexOutOfBoundsException e) {

        } catch (NullPointerException e) {

        }
        return name;
    }
    
    /**
     * Checks to see if there is enough available space to write to the partition
     * which the specified file is located.
     * @param path Path to the file which would be written to
     * @param length Space needed in bytes
     * @return false if there is not enough space; true otherwise, also when the space can't be determined
     */
    public static boolean hasEnoughSpaceOnPartition(String path, long length) {
        try {
            File testFile = new File(path);
            // getParent returns null for a bare file name; the resulting exception is caught below
            // and the method then reports true.
            StatFs stat = new StatFs(testFile.getParent().toString());
            long blockSize = stat.getBlockSize();
            // Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes is
            // 4096000 bytes; a request equal to that is refused.
            if (length >= stat.getAvailableBlocks() * blockSize) {
                Log.e(TAG, "Not enough space on partition");
                return false;
            }
        } catch (Exception exc) {
            Log.e(TAG, "Problem while getting available space on partition", exc);
        }
        return true;
    }

    /**
     * Uses the {@link Helpers#EXTERNAL_STORAGE_PATH} to check whether a file is located on the user's
     * sdcard. If the canonical path can't be resolved then it
     * will try to find the following common paths: (/sdcard, /mnt/sdcard, /storage/sdcard0, /storage/emulated)
     * 
     * @param file
     * @return True if the file is located on the external storage directory. false otherwise
     */
	public static boolean isFileOnExternalStorage(File file) {
    	try {
            // Canonical paths resolve symlinks, so a link into external storage is matched by its
            // target.
            String currentPath = file.getCanonicalPath();
            if (currentPath.startsWith(Helpers.EXTERNAL_STORAGE_PATH)) {
                return true;
            }
    	} catch (IOException e) {
    	    // Make a final attempt to check if file is on sdcard
    	    
    	    final String paths[] = {
    	            "/sdcard",
    	            "/mnt/sdcard",
    	            "/storage/sdcard0",
    	            "/storage/emulated"
    	    };
    	    
    	    String absPath = file.getAbsolutePath();
    	    for (String path : paths) {
    	        if (absPath.startsWith(path)) {
                    return true;
    	        }
    	    }
    	}
        return false;
    }

    /**
     * Checks whether or not a {@link File} is a valid {@link ZipFile}.
     * @param file
     * @return
     */
    public static boolean isZipFile(File file) {
        return isZipFile(file.getAbsolutePath());
    }
    
    /**
     * Checks whether or not a {@link File} is a valid {@link ZipFile}.
     * @param filePath
     * @return
     */
    public static boolean isZipFile(String filePath) {
        try {
            // Opening succeeds only for a readable zip archive; the ZipFile is closed again.
            new ZipFile(filePath).close();
            return true;
        } catch (Exception e) {
        }
        
        return false;
    }
    
    /**
     * Lists all files (no directories) within the specified folder of a zip archive
     * sorted alphabetically.
     * @param zip - path of the zip file
     * @param folderInZip - folder inside the zip archive
     * @return List of Zip entries
     */
    public static List<String> listFilesInZip(String zip, String folderInZip) {
        List<String> files = new ArrayList<String>();

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                
                String entryName = entry.getName();
                // A directory is recognised either by the entry flag or by a trailing separator in
                // its name.
                boolean isDir = entry.isDirectory() || entryName.endsWith(File.separator);
                
                // Matching needs the folder name followed by a separator, so "lib" does not match
                // entries under "library/".
                if (!isDir && entryName.startsWith(folderInZip + File.separator)) {
                    files.add(entryName);
                }
            }
        } catch (IOException ioe) {
            Log.i(TAG, "Error opening zip file" + ioe);
        } finally {
            if (zipfile != null) {
                try {zipfile.close();} catch (IOException ioe) {}
            }
        }

        // Entries are returned sorted; on an I/O error the list is empty or partial.
        Collections.sort(files);
        
        return files;
    }
    
    /**
     * Lists all folders within the root directory of a zip archive
     * sorted alphabetically.
     * @param zip - path of the zip file
     * @return List of Zip entries
     */
    public static List<String> listRootDirsInZip(String zip) {
        List<String> files = new ArrayList<String>();

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                
                String entryName = entry.getName();
                // The first path segment is the root; a name with more than one segment implies
                // that root is a folder.
                String[] dirs = entryName.split(File.separator);
                String root = dirs[0];
                boolean isDir = entry.isDirectory() || entryName.endsWith(File.separator) || dirs.length > 1;
                
                // Each root folder name is added only once.
                if (isDir && !files.contains(root)) {
                    files.add(root);
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error opening zip file", ioe);
        } finally {
            if (zipfile != null) {
                try {zipfile.close();} catch (IOException ioe) {}
            }
        }

        Collections.sort(files);
        
        return files;
    }
    /**
     * Read contents of a file.
     * @param file
     * @return contents of a file
     */
    public static String readFile(File file) {
        String fileContents = "";
        // A missing or unreadable file gives an empty string rather than null.
        if(file.exists() && file.canRead()){
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file), 256);
                String line;
                // Lines are joined with "\n" and no trailing newline; an empty file gives an
                // empty string.
                fileContents = br.readLine();
                if (fileContents == null) fileContents = "";
                while ((line = br.readLine()) != null) {
                    fileContents += "\n" + line;  
                }  
            }
            catch (IOException e) {
                Log.e(TAG, "Error reading " + file);
            } finally {
                if (br != null) {  
                    try {br.close();}  catch (IOException e) {}
                }
            }
        }
        return fileContents;
    }

    /**
     * Read contents of a file until end of file or maximum line is read
     * @param file
     * @param maxlines Maximum number of lines to be read
     * @return contents of a file
     */
    public static String readFile(File file, int maxlines) {
        String fileContents = "";
        FileReader fReader;
        try {
            fReader = new FileReader(file);
            LineNumberReader lineNumberReader = new LineNumberReader(fReader, 256);
            // The line number counts lines already read, so the loop can read maxlines + 1 lines;
            // lines are concatenated with no separator.
            while (lineNumberReader.getLineNumber() <= maxlines) {
                String line = lineNumberReader.readLine();
                if (line == null) {
                    break;
                }
                fileContents += line;
            }
            lineNumberReader.close();
            return fileContents;
        } catch (FileNotFoundException e) {
            Log.e(TAG, file + " not found", e);
            // Unlike readFile(File), errors here return null instead of an empty string.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read contents of a file
     * @param path Path of the file
     * @return contents of a file
     */
    public static String readFile(String path) {
        return readFile(new File(path));
    }
    
    /**
     * Writes a string to the specified file if it can be written to.
     * 
     * @param file
     * @param value
     */
    public static boolean writeNewFile(File file, String value) {
        boolean success = false;
        // Writability is checked first so a file that cannot be rewritten is not deleted.
        if (FileUtils.canWrite(file)) {
            if (file.exists()) {
                file.delete();
            }
            FileWriter fstream;
            try {
                fstream = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(fstream);
                out.write(value);
                out.close();
                success = true;
            } catch (Exception e) { } 
        }
        return success;
    }
    
    /**
     * Writes a string to the specified file if it can be written to.
     * 
     * @param filePath
     * @param value
     */
    public static boolean writeNewFile(String filePath, String value) {
        return writeNewFile(new File(filePath), value);
    }
    
}
