/*
 * Sorts a caller's list of FileInfo in place according to a SortTypes value, using one or more
 * Collections.sort passes. The size, date and type cases first sort by ascending name and then run
 * a second sort on the key. Collections.sort is stable, so entries that tie on the key stay in
 * name order. The size and date cases can then regroup the list so that folders come first.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileSorter {

    // Sorting types
    public static final String ASC = "asc";
    public static final String DESC = "desc";

    // Variables
    private SortTypes mSortType;
    /**
     * This stays false when the one-argument constructor is used. It only affects the name pass
     * and the relisting step.
     */
    private boolean mListFoldersFirst;

    /**
     * Sorting types.
     */
    public enum SortTypes {
        NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, DATE_ASC, DATE_DESC, TYPE_ASC, TYPE_DESC,
    }

    /**
     * New FileSorter.
     * 
     * @param sortType sorting type
     */
    public FileSorter(SortTypes sortType) {
        mSortType = sortType;
    }

    /**
     * New FileSorter.
     * 
     * @param sortType sorting type
     */
    public FileSorter(SortTypes sortType, boolean listFoldersFirst) {
        mSortType = sortType;
        mListFoldersFirst = listFoldersFirst;
    }

    /**
     * Relist the list to have folders first and files last.
     * 
     * @param list List of FileInfos
     */
    public static void relistFoldersFirst(List<FileInfo> list) {
        // The list has to be copied because it is cleared and then refilled from the copy. Each of
        // the two passes keeps the relative order, so a list that was sorted by size stays sorted
        // inside the folder group and inside the file group. isFile is the negation of
        // isDirectory, so each entry is put back exactly once. The list passed in must allow clear
        // and add.
        LinkedList<FileInfo> tempList = new LinkedList<FileInfo>();
        tempList.addAll(list);

        // Clear list
        list.clear();

        // Add folders first
        for (FileInfo f : tempList) {
            if (f.isDirectory()) {
                list.add(f);
            }
        }

        // Add files last
        for (FileInfo f : tempList) {
            if (f.isFile()) {
                list.add(f);
            }
        }
    }

    /**
     * Sorts the list using the specified sorting type.
     * 
     * @param list List of FileInfos
     */
    public void sort(List<FileInfo> list) {
        // A null mSortType makes this switch throw a NullPointerException.
        switch (mSortType) {
            case NAME_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                break;
            case NAME_DESC:
                Collections.sort(list, new FileNameComparator(DESC, mListFoldersFirst));
                break;
            case SIZE_ASC:
                // Example: two 10-byte files named "b" and "a". The name pass orders them a, b.
                // The size pass ties them at 0, so the stable sort leaves them as a, b.
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileSizeComparator(ASC));
                if (mListFoldersFirst) {
                    // The size comparator does not look at whether an entry is a directory, so it
                    // can scatter the folders placed first by the name pass. Relisting groups them
                    // again.
                    relistFoldersFirst(list);
                }
                break;
            case SIZE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileSizeComparator(DESC));
                if (mListFoldersFirst) {
                    relistFoldersFirst(list);
                }
                break;
            case DATE_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileDateComparator(ASC));
                if (mListFoldersFirst) {
                    relistFoldersFirst(list);
                }
                break;
            case DATE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileDateComparator(DESC));
                if (mListFoldersFirst) {
                    relistFoldersFirst(list);
                }
                break;
            case TYPE_ASC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                // FileTypeComparator already puts directories ahead of files in both directions,
                // so these cases never call relistFoldersFirst.
                Collections.sort(list, new FileTypeComparator(ASC));
                break;
            case TYPE_DESC:
                Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
                Collections.sort(list, new FileTypeComparator(DESC));
                break;
        }
    }

}
