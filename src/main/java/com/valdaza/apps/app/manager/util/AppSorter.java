/*
 * Orders lists of AppInfo in place according to an AppSortType chosen by the caller. sort maps
 * each enum value to one of the nested comparators and passes along the enum's direction. For the
 * date-based types it first sorts by name, so the stable second sort leaves equal dates in name
 * order. After sorting, an instance flag can move every non-system app ahead of the system apps
 * without disturbing the order inside either group. The Context supplies the PackageManager for
 * name lookups and the display strings, and shared preferences are fetched lazily for backup-size
 * sorting only.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AppSorter {

    /**
     * Each constant carries the direction handed to its comparator and a string resource id for
     * its display label. The two BackupSize constants reuse the APK size labels, so
     * getSortTypeName returns the same text for ApkSize_Asc and BackupSize_Asc.
     */
    public enum AppSortType {
        Name_Asc(SortDirection.ASCENDING, R.string.sort_name_asc), Name_Desc(
                SortDirection.DESCENDING, R.string.sort_name_desc), Date_Asc(
                SortDirection.ASCENDING, R.string.sort_date_asc), Date_Desc(
                SortDirection.DESCENDING, R.string.sort_date_desc), InstallDate_Asc(
                SortDirection.ASCENDING, R.string.sort_install_date_asc), InstallDate_Desc(
                SortDirection.DESCENDING, R.string.sort_install_date_desc), ApkSize_Asc(
                SortDirection.ASCENDING, R.string.sort_size_asc), ApkSize_Desc(
                SortDirection.DESCENDING, R.string.sort_size_desc), BackupSize_Asc(
                SortDirection.ASCENDING, R.string.sort_size_asc), BackupSize_Desc(
                SortDirection.DESCENDING, R.string.sort_size_desc);

        private SortDirection direction;

        private int stringId;

        AppSortType(SortDirection direction, int stringId) {
            this.direction = direction;
            this.stringId = stringId;
        }

        public SortDirection getSortDirection() {
            return direction;
        }

        public int getStringId() {
            return stringId;
        }
    }

    /**
     * Compares by getAppSize. Under ASCENDING the larger size sorts first: sizes 10 and 5 give -1,
     * which places 10 before 5. DESCENDING flips the sign, and equal sizes give 0, so a stable
     * sort keeps their prior order.
     */
    public static final class ApkSizeComparator implements Comparator<AppInfo> {
        private SortDirection mSortDirection;

        public ApkSizeComparator() {
            this(SortDirection.ASCENDING);
        }

        public ApkSizeComparator(SortDirection direction) {
            mSortDirection = direction;
        }

        public int compare(AppInfo app1, AppInfo app2) {
            // The initial -1 is only a starting value; every branch below overwrites it.
            int result = -1;
            long size1 = app1.getAppSize();
            long size2 = app2.getAppSize();

            if (size1 == size2) {
                result = 0;
            } else if (size1 > size2) {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * Follows the same scheme as ApkSizeComparator over getLastModified: under ASCENDING the later
     * timestamp comes first, and equal timestamps return 0.
     */
    public static final class AppDateComparator implements Comparator<AppInfo> {
        private SortDirection mSortDirection;

        public AppDateComparator() {
            this(SortDirection.ASCENDING);
        }

        public AppDateComparator(SortDirection direction) {
            mSortDirection = direction;
        }

        public int compare(AppInfo app1, AppInfo app2) {
            int result = -1;
            long modified1 = app1.getLastModified();
            long modified2 = app2.getLastModified();
            if (modified1 == modified2) {
                result = 0;
            } else if (modified1 > modified2) {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    public static final class AppInstallTimeComparator implements Comparator<AppInfo> {
        private SortDirection mSortDirection;

        public AppInstallTimeComparator() {
            this(SortDirection.ASCENDING);
        }

        public AppInstallTimeComparator(SortDirection direction) {
            mSortDirection = direction;
        }

        public int compare(AppInfo app1, AppInfo app2) {
            int result = -1;
            long time1, time2;
            time1 = app1.getLastModified();
            time2 = app2.getLastModified();
            // firstInstallTime is read only on API level 9 and later. On older platforms the
            // last-modified times read above are used instead, so the ordering then matches
            // AppDateComparator.
            if (Build.VERSION.SDK_INT >= 9) {
                time1 = app1.packageInfo.firstInstallTime;
                time2 = app2.packageInfo.firstInstallTime;
            }

            if (time1 == time2) {
                result = 0;
            } else if (time1 > time2) {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    public static final class AppNameComparator implements Comparator<AppInfo> {
        private PackageManager mPackageManager;

        private SortDirection mSortDirection;

        public AppNameComparator(PackageManager pm) {
            this(pm, SortDirection.ASCENDING);
        }

        public AppNameComparator(PackageManager pm, SortDirection direction) {
            mPackageManager = pm;
            mSortDirection = direction;
        }

        public int compare(AppInfo app1, AppInfo app2) {
            String s1, s2;
            // Descending order comes from swapping the two names rather than negating the result,
            // so equal names still compare as 0 in either direction.
            if (mSortDirection == SortDirection.ASCENDING) {
                s1 = app1.getAppName(mPackageManager);
                s2 = app2.getAppName(mPackageManager);
            } else {
                s1 = app2.getAppName(mPackageManager);
                s2 = app1.getAppName(mPackageManager);
            }
            return s1.compareToIgnoreCase(s2);
        }
    }

    public static final class BackupSizeComparator implements Comparator<AppInfo> {
        private SortDirection mSortDirection;

        private SharedPreferences mSharedPrefs;

        public BackupSizeComparator(SharedPreferences pm) {
            this(SortDirection.ASCENDING, pm);
        }

        public BackupSizeComparator(SortDirection direction, SharedPreferences prefs) {
            mSortDirection = direction;
            mSharedPrefs = prefs;
        }

        public int compare(AppInfo app1, AppInfo app2) {
            int result = -1;
            // Backup sizes are looked up through the shared preferences on every comparison, so
            // each app's size may be read several times during one sort.
            long size1 = app1.getBackupSize(mSharedPrefs);
            long size2 = app2.getBackupSize(mSharedPrefs);

            if (size1 == size2) {
                result = 0;
            } else if (size1 > size2) {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else {
                if (mSortDirection == SortDirection.ASCENDING) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    public enum SortDirection {
        ASCENDING, DESCENDING;
    }

    /**
     * Performs a stable partition in place: the list is copied, cleared, then refilled in two
     * passes, with non-system apps first and system apps second, and each group keeps the order it
     * had. For example [S1, D1, S2, D2] becomes [D1, D2, S1, S2]. The passed list must support
     * clear and add.
     */
    public static final void listDownloadedAppsFirst(List<AppInfo> list) {
        LinkedList<AppInfo> tmpList = new LinkedList<AppInfo>();
        tmpList.addAll(list);
        list.clear();
        for (AppInfo app : tmpList) {
            if (!app.isSystemApp()) {
                list.add(app);
            }
        }
        for (AppInfo app : tmpList) {
            if (app.isSystemApp()) {
                list.add(app);
            }
        }
    }

    private Context mContext;

    private boolean mListDownloadedAppsFirst;

    private PackageManager mPackageManager;

    private SharedPreferences mSharedPrefs;

    public AppSorter(Context context) {
        this(context, false);
    }

    public AppSorter(Context context, boolean listDownloadedAppsFirst) {
        mListDownloadedAppsFirst = listDownloadedAppsFirst;
        mPackageManager = context.getPackageManager();
        mContext = context;
    }

    /**
     * Preferences are created on first use only. sort calls this only for the backup-size types,
     * so other sorts never touch preferences.
     */
    protected SharedPreferences getSharedPrefs() {
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        return mSharedPrefs;
    }

    public String getSortTypeName(AppSortType type) {
        return mContext.getString(type.stringId);
    }

    public boolean listDownloadedAppsFirst() {
        return mListDownloadedAppsFirst;
    }
    
    public void setListDownloadedAppsFirst(boolean first) {
        mListDownloadedAppsFirst = first;
    }

    /**
     * Sorts the caller's list in place; nothing is returned. An empty list passes through every
     * branch unchanged.
     */
    public void sort(AppSortType type, List<AppInfo> list) {
        switch (type) {
            case Name_Asc:
            case Name_Desc:
                Collections.sort(list, new AppNameComparator(mPackageManager, type
                        .getSortDirection()));
                break;
            case Date_Asc:
            case Date_Desc:
                // Sorting by name first and then by date works because Collections.sort is stable,
                // so apps with equal modified times end up in ascending name order. Swapping the
                // two calls would lose that tie order.
                Collections
                        .sort(list, new AppNameComparator(mPackageManager, SortDirection.ASCENDING));
                Collections.sort(list, new AppDateComparator(type.getSortDirection()));
                break;
            case InstallDate_Asc:
            case InstallDate_Desc:
                // The same name-then-time scheme applies here, so apps installed at the same
                // moment stay in name order.
                Collections
                        .sort(list, new AppNameComparator(mPackageManager, SortDirection.ASCENDING));
                Collections.sort(list, new AppInstallTimeComparator(type.getSortDirection()));
                break;
            case ApkSize_Asc:
            case ApkSize_Desc:
                // Size sorts get no name pre-sort, so apps of equal size keep whatever order the
                // list had on entry.
                Collections.sort(list, new ApkSizeComparator(type.getSortDirection()));
                break;
            case BackupSize_Asc:
            case BackupSize_Desc:
                Collections.sort(list, new BackupSizeComparator(type.getSortDirection(),
                        getSharedPrefs()));
                break;
            default:
                break;
        }
        // The partition runs last, so inside each group the order just produced by the comparator
        // is kept.
        if (mListDownloadedAppsFirst) {
            listDownloadedAppsFirst(list);
        }
    }
}
