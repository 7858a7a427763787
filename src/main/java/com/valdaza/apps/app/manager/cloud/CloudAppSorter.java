/*
 * Sorts a list of CloudApp entries in place by label, size or last-modified time, ascending or
 * descending. sort maps each SortType to a field and a direction and hands the list to
 * Collections.sort with the matching comparator. Each comparator checks its direction on every
 * comparison and falls back to ascending.
 */
package com.valdaza.apps.app.manager.cloud;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudAppSorter {

    /**
     * Mutates the caller's list, so the list must be modifiable; a null sortType throws
     * NullPointerException from the switch.
     */
    public static void sort(SortType sortType, List<CloudApp> list) {
        switch (sortType) {
            case Name_Asc:
                sortName(list, SortDirection.Asc);
                break;
            case Name_Desc:
                sortName(list, SortDirection.Desc);
                break;
            case Date_Asc:
                sortDate(list, SortDirection.Asc);
                break;
            case Date_Desc:
                sortDate(list, SortDirection.Desc);
                break;
            case Size_Asc:
                sortSize(list, SortDirection.Asc);
                break;
            case Size_Desc:
                sortSize(list, SortDirection.Desc);
                break;
        }
    }

    private static void sortName(List<CloudApp> cloudApps, SortDirection sortDirection) {
        Collections.sort(cloudApps, new CloudAppNameComparator(sortDirection));
    }

    private static void sortSize(List<CloudApp> cloudApps, SortDirection sortDirection) {
        Collections.sort(cloudApps, new CloudAppSizeComparator(sortDirection));
    }

    private static void sortDate(List<CloudApp> cloudApps, SortDirection sortDirection) {
        Collections.sort(cloudApps, new CloudAppDateComparator(sortDirection));
    }

    public enum SortType {
        Name_Asc, Name_Desc,
        Size_Asc, Size_Desc,
        Date_Asc, Date_Desc
    }

    public enum SortDirection {
        Asc, Desc
    }

    /**
     * Orders by label ignoring case, so "apple" and "Apple" compare equal; since Collections.sort
     * is stable, they keep their original relative order.
     */
    public static class CloudAppNameComparator implements Comparator<CloudApp> {

        private SortDirection mSortDirection;

        public CloudAppNameComparator() {
            this(SortDirection.Asc);
        }

        public CloudAppNameComparator(SortDirection sortDirection) {
            mSortDirection = sortDirection;
        }

        @Override
        public int compare(CloudApp lhs, CloudApp rhs) {
            switch (mSortDirection) {
                case Desc:
                    return rhs.label.compareToIgnoreCase(lhs.label);
                case Asc:
                default:
                    return lhs.label.compareToIgnoreCase(rhs.label);
            }
        }

    }

    /**
     * Uses explicit comparisons instead of subtraction, so large values cannot overflow. For sizes
     * 10 and 20, ascending returns -1 and puts the 10 first, while descending swaps the operands,
     * returns 1 and puts the 20 first.
     */
    public static class CloudAppSizeComparator implements Comparator<CloudApp> {

        private SortDirection mSortDirection;

        public CloudAppSizeComparator() {
            this(SortDirection.Asc);
        }

        public CloudAppSizeComparator(SortDirection sortDirection) {
            mSortDirection = sortDirection;
        }

        @Override
        public int compare(CloudApp lhs, CloudApp rhs) {
            switch (mSortDirection) {
                case Desc:
                    return rhs.size > lhs.size ? 1 : (rhs.size < lhs.size ? -1 : 0);
                case Asc:
                default:
                    return lhs.size > rhs.size ? 1 : (lhs.size < rhs.size ? -1 : 0);
            }
        }

    }

    /**
     * Same three-way scheme as the size comparator, applied to lastModified, so Date_Desc puts the
     * largest lastModified first.
     */
    public static class CloudAppDateComparator implements Comparator<CloudApp> {

        private SortDirection mSortDirection;

        public CloudAppDateComparator() {
            this(SortDirection.Asc);
        }

        public CloudAppDateComparator(SortDirection sortDirection) {
            mSortDirection = sortDirection;
        }

        @Override
        public int compare(CloudApp lhs, CloudApp rhs) {
            switch (mSortDirection) {
                case Desc:
                    return rhs.lastModified > lhs.lastModified ? 1 : (rhs.lastModified < lhs.lastModified ? -1 : 0);
                case Asc:
                default:
                    return lhs.lastModified > rhs.lastModified ? 1 : (lhs.lastModified < rhs.lastModified ? -1 : 0);
            }
        }

    }

}
