/*
 * Orders FileInfo entries by byte size in the direction given at construction, for FileSorter. Any
 * pair that includes the ".." entry compares as equal, and so do equal sizes, so a stable sort
 * keeps the earlier name order among entries of the same size.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileSizeComparator implements Comparator<FileInfo> {

    // Variables
    private String mDirection;

    // Constructor
    FileSizeComparator(String direction) {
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
            long size1 = file1.getFileSize();
            long size2 = file2.getFileSize();

            // Objects are equal
            if (size1 == size2) {
                result = 0;
            }

            // Objects aren't equal
            else {
                // For example, with DESC and sizes 200 and 50, 200 > 50 gives -1 and the larger
                // entry comes first. Each pair of sizes that are not equal always gets -1 or 1,
                // never 0.
                if (mDirection.equals(FileSorter.DESC) && size1 > size2) {
                    result = -1;
                } else if (mDirection.equals(FileSorter.ASC) && size1 < size2) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
        }

        return result;
    }
}
