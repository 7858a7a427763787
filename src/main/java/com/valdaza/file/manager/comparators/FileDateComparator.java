/*
 * Orders FileInfo entries by last-modified time in the direction given at construction, for use by
 * FileSorter. Any pair that includes the ".." entry compares as equal, and so do equal times, so a
 * stable sort keeps whatever order came before.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileDateComparator implements Comparator<FileInfo> {

    // Variables
    private String mDirection;

    // Constructor
    FileDateComparator(String direction) {
        this.mDirection = direction;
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
            long date1 = file1.getLastModified();
            long date2 = file2.getLastModified();

            // Objects are equal
            if (date1 == date2) {
                result = 0;
            }

            // Objects aren't equal
            else {
                // The direction must be FileSorter.ASC or FileSorter.DESC. For example, with DESC
                // and times 5 and 3, 5 > 3 gives -1 and the newer entry comes first. With ASC the
                // same pair skips both branches and returns 1.
                if (mDirection.equals(FileSorter.DESC) && date1 > date2) {
                    result = -1;
                } else if (mDirection.equals(FileSorter.ASC) && date1 < date2) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
        }

        return result;
    }
}
