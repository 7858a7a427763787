package com.valdaza.file.manager.archives.util;

import android.util.Log;

import com.valdaza.file.manager.actions.extract.ExtractTar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * This class provides some basic methods for packing and unpacking
 * archives.
 */
public class ArchiveUtil {

    private static final String TAG = "ArchiveUtil";
    /**
     * This variable sets the size of the buffer size when passing data
     * when packing/unpacking archives.
     */
    private static final int BUFFER = 2048;

    /**
     * Adds files to a tar archive.
     * 
     * @param tarOut
     *            TarOutputStream
     * @param inputFile
     *            file path
     * @param origDir
     *            original <b>parent</b> directory, this is used to
     *            determine the archive entry
     */
    public static void addFileToTar(TarArchiveOutputStream tarOut,
            String inputFile, String origDir) throws IOException {
        // origDir must be empty or end with "/", because it is joined to the file name with no
        // separator.
        File tmpFile = new File(inputFile);
        String name = origDir + tmpFile.getName();
        TarArchiveEntry tarEntry = new TarArchiveEntry(tmpFile, name);
        // GNU long-name mode keeps entry paths longer than the plain tar name field limit from
        // failing.
        tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
        tarOut.putArchiveEntry(tarEntry);
        // A directory gets an entry with no data, then each child is added under "name/"
        // recursively; listFiles() returning null, for example when the directory cannot be read,
        // adds no children.
        if (tmpFile.isFile()) {
            FileInputStream fis = new FileInputStream(tmpFile);
            try {
                IOUtils.copy(fis, tarOut);
            } finally {
                fis.close();
            }
            tarOut.closeArchiveEntry();
        } else {
            tarOut.closeArchiveEntry();
            File[] files = tmpFile.listFiles();
            if (files != null)
                for (File file : files) {
                    addFileToTar(tarOut, file.getAbsolutePath(), name + "/");
                }
        }
    }

    /**
     * Extracts a single file from a tar archive.
     * 
     * @param targz
     *            compressed archive
     * @param dest
     *            destination directory
     * @param single
     *            the file to be extracted
     * @param compression
     *            compression type used
     * @return <b>true</b> if successful
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Extracts the entry whose name equals single, to dest + the entry's file name (flat, as
     * unzipSingleFile writes it). Only GZIP
     * compression is unwrapped here; any other type is read as a plain tar. Returns false on any
     * exception.
     */
    public static boolean untarSingleFile(File targz, File dest, String single, ExtractTar.CompressionType compression) {
        boolean success = false;
        TarArchiveInputStream tar = null;

        FileInputStream fis = null;
        GZIPInputStream gz = null;
        BufferedOutputStream dest1 = null;

        try {
            if (compression == ExtractTar.CompressionType.GZIP) {
                fis = new FileInputStream(targz);
                gz = new GZIPInputStream(new BufferedInputStream(fis));
                tar = new TarArchiveInputStream(gz);
            } else {
                fis = new FileInputStream(targz);
                tar = new TarArchiveInputStream(new BufferedInputStream(fis));
            }
            TarArchiveEntry entry;
            // Creates the destination only when it is missing, before any entry is written.
            if (!dest.exists()) {
                dest.mkdirs();
            }

            while ((entry = tar.getNextTarEntry()) != null) {
                File destFile = new File(dest, new File(entry.getName()).getName());

                if (entry.getName().equals(single)) {
                    // Skips an entry whose name would resolve outside dest, such as one containing
                    // "../".
                    if (!isInsideDirectory(dest, destFile)) {
                        continue;
                    }
                    int count;
                    byte data[] = new byte[BUFFER];
                    FileOutputStream fos = new FileOutputStream(destFile);
                    dest1 = new BufferedOutputStream(fos, BUFFER);

                    // Reads from the tar stream only until the end of the current entry, not the
                    // end of the archive.
                    while ((count = tar.read(data, 0, BUFFER)) != -1) {
                        dest1.write(data, 0, count);
                    }
                    dest1.flush();
                    dest1.close();
                    // Every entry with a matching name is written again, so the last match decides
                    // the file content.
                    success = true;
                }
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            try {
                if (dest1 != null) {
                    dest1.flush();
                    dest1.close();
                }
                tar.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
        return success;
    }
    
    /**
     * Extracts a single file from a zip archive.
     * 
     * @param zipAchive
     *            compressed archive
     * @param dest
     *            destination directory
     * @param single
     *            the file to be extracted
     */
    public static void unzipSingleFile(String zipAchive, String dest, String single)
            throws ZipException, IOException {
        int BUFFER = 2048;
        File file = new File(zipAchive);

        ZipFile zip = new ZipFile(file);
        String newPath = dest;

        new File(newPath).mkdir();
        Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            ZipEntry entry = zipFileEntries.nextElement();
            String currentEntry = entry.getName();
            // Only the entry named exactly single is written, and it goes directly into dest under
            // its base name, e.g. "a/b/c.txt" becomes dest/c.txt.
            if (currentEntry.equals(single)) {
                File destFile = new File(newPath, currentEntry);
                // the file is written directly into the destination directory
                destFile = new File(newPath, destFile.getName());
                File destinationParent = destFile.getParentFile();

                // create the parent directory structure if
                // needed
                destinationParent.mkdirs();

                // A directory entry matching single creates only dest and writes no file.
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip
                            .getInputStream(entry));
                    int currentByte;

                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];

                    // write the current file to
                    // disk
                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream out = new BufferedOutputStream(fos,
                            BUFFER);

                    // read and write until last byte is
                    // encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, currentByte);
                    }
                    out.flush();
                    out.close();
                    is.close();
                }
            }
        }
        zip.close();
    }

    /**
     * Returns the number of entries in a zip archive, <b>excluding</b>
     * directories, unless <b>countDirs</b> is <b>true</b>.
     * 
     * @param file
     *            zip archive
     * @param countDirs
     *            <b>true</b> to count directories
     * @return number of entries
     */
    public static int zipEntryCount(File file, boolean countDirs) {
        int count = 0;
        try {
            ZipFile zip = new ZipFile(file);
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = zipFileEntries.nextElement();
                if (!countDirs && entry.isDirectory()) {
                    continue;
                }
                count++;
            }
            zip.close();
        } catch (ZipException e) {
        } catch (IOException e) {
        }
        return count;
    }

    /**
     * Adds filePath to out under the prefix folder, which must be empty or end with "/";
     * directories recurse with their name added to the prefix.
     */
    public static void zipFile(String filePath, ZipOutputStream out,
            String folder) throws IOException {

        byte[] data = new byte[1024];
        int read;
        File tmpFile = new File(filePath);

        // A missing path is logged and skipped, so zipping a set of files goes on past it.
        if (!tmpFile.exists()) {
            Log.d(TAG, tmpFile.getName() + " does NOT exist!");
            return;
        }

        if (tmpFile.isFile()) {
            FileInputStream fi = new FileInputStream(tmpFile.getAbsolutePath());
            try {
                // A ZipException here, such as a duplicate entry name, is logged and the file is
                // skipped, not rethrown.
                out.putNextEntry(new ZipEntry(folder + tmpFile.getName()));
                while ((read = fi.read(data)) > 0) {
                    out.write(data, 0, read);
                }
                out.closeEntry();
                fi.close();
            } catch (ZipException ze) {
                Log.d(TAG, ze.getMessage());
            } finally {
                if (out != null)
                    out.closeEntry();
                if (fi != null)
                    fi.close();
            }
        } else {
            String[] elements = tmpFile.list();
            // An empty or unreadable directory adds no entry at all, so it does not appear in the
            // zip.
            if (elements != null && elements.length > 0) {
                for (int i = 0; i < elements.length; i++) {
                    zipFile(filePath + "/" + elements[i], out, folder
                            + tmpFile.getName() + "/");
                }
            }
        }
    }

}
