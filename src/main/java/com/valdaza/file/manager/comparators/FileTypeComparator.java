/*
 * Orders FileInfo entries by file extension in the direction given at construction, with
 * directories always ahead of files. Any pair that includes the ".." entry compares as equal. When
 * the extensions are equal it returns 0, so in FileSorter the earlier stable name pass keeps names
 * in order within each extension.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;

import java.util.Comparator;

public class FileTypeComparator implements Comparator<FileInfo> {

    // Variables
    private String mDirection;

    /**
     * New FileTypeComparator.
     * 
     * @param direction direction to sort in, either ascending or descending
     */
    public FileTypeComparator(String direction) {
        mDirection = direction;
    }

    // Comparator
    @Override
    public int compare(FileInfo file1, FileInfo file2) {
        int result = 0;

        // Leave parent directory in place
        if (file1.getFilename().equals("..") || file2.getFilename().equals("..")) {
            result = 0;
        }

        else {
            // This directory-before-file rule does not depend on mDirection, so DESC reverses the
            // extension order but does not move folders after files.
            if (file2.isDirectory() && !file1.isDirectory()) {
                result = 1;
            }

            else if (file1.isDirectory() && !file2.isDirectory()) {
                result = -1;
            }

            else {
                // The lowercased names are only used for the ".." test below. The extensions are
                // compared as they are, with String.compareTo, which is case-sensitive.
                String s1 = file1.getFilename().toLowerCase();
                String s2 = file2.getFilename().toLowerCase();

                // Leave parent directory in place
                if (s1.equals("..") || s2.equals("..")) {
                    result = 0;
                }

                else {
                    String t1 = file1.getExtension();
                    String t2 = file2.getExtension();

                    // Set extension
                    if (t1 == null) {
                        // When no extension is stored on the FileInfo, it is worked out from the
                        // file name with the package's FileUtils helper.
                        t1 = FileUtils.getExtension(file1.getFilename());
                    }
                    if (t2 == null) {
                        t2 = FileUtils.getExtension(file2.getFilename());
                    }

                    // Example in ascending order: "b.txt" against "a.jpg" compares "txt" with
                    // "jpg", which is positive, so "a.jpg" sorts first. With DESC the operands are
                    // swapped and "b.txt" comes first.
                    if (mDirection.equals(FileSorter.DESC)) {
                        result = t2.compareTo(t1);
                    } else {
                        result = t1.compareTo(t2);
                    }
                }
            }
        }

        return result;
    }

}
