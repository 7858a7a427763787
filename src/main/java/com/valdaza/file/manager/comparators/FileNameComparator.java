/*
 * Orders FileInfo entries by name, ignoring case, in the direction given at construction, and can
 * keep directories ahead of files. Any pair that includes the ".." entry compares as equal.
 * FileSorter uses this both as a sort of its own and as the first pass before its size, date and
 * type sorts.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

public class FileNameComparator implements Comparator<FileInfo> {

    // Variables
    private boolean mListFoldersFirst;
    private String mDirection;

    // Constructor
    FileNameComparator(String direction, boolean listFoldersFirst) {
        mDirection = direction;
        mListFoldersFirst = listFoldersFirst;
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
            // The folders-first test runs before the direction is looked at, so with DESC the
            // directories still come before the files. Only the names inside each group are
            // reversed.
            if (mListFoldersFirst) {
                if (file2.isDirectory() && !file1.isDirectory()) {
                    return 1;
                } else if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                }
            }

            // Names are lowercased, so "Apple" and "apple" compare as 0. In ascending order "a"
            // against "B" becomes "a" against "b", which is negative, so "a" sorts first.
            String s1 = file1.getFilename().toLowerCase();
            String s2 = file2.getFilename().toLowerCase();

            // Leave parent directory in place
            if (s1.equals("..") || s2.equals("..")) {
                result = 0;
            }

            else {
                if (mDirection.equals(FileSorter.DESC)) {
                    result = s2.compareTo(s1);
                } else {
                    result = s1.compareTo(s2);
                }
            }
        }

        return result;
    }
}
