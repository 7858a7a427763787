/*
 * Shows the cloud-stored app backups for the service held in the static CLOUD_SERVICE as a list,
 * and handles filter, sort, search, multi-select, restore and delete. mCloudApps holds every known
 * backup, and mListItems is the visible subset that the adapter shows: filter() rebuilds it from
 * mCloudApps, query() narrows it further by label, and sort() orders both lists. Filter and sort
 * choices are saved in preferences and read back in the constructor, so onCreateOptionsMenu can
 * tick the matching items. A local broadcast receiver, registered in the constructor when an
 * activity is present, keeps mCloudApps in step with uploads and deletions, and the host releases
 * it through onDestroy. Delete and restore go through per-service confirmation dialogs that the
 * user can turn off.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.adapter.CloudAppListAdapter;
import com.valdaza.apps.app.manager.adapter.CloudAppListAdapter.OnCheckedCloudAppListener;
import com.valdaza.apps.app.manager.adapter.CloudAppListAdapter.OnIconClickListener;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudApp.CloudService;
import com.valdaza.apps.app.manager.cloud.CloudAppFilter;
import com.valdaza.apps.app.manager.cloud.CloudAppFilter.Filter;
import com.valdaza.apps.app.manager.cloud.CloudAppSorter;
import com.valdaza.apps.app.manager.cloud.CloudAppSorter.SortType;
import com.valdaza.apps.app.manager.menu.MultiSelCloudApps;
import com.valdaza.apps.app.manager.menu.MultiSelCloudApps.MultiSelectAction;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.Builder;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.util.Prefs;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.quickaction.ActionItem;
import com.valdaza.quickaction.QuickAction3D;
import com.valdaza.quickaction.QuickAction3D.OnActionItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the adapter's check and icon callbacks and the list's item-click callback, so every
 * per-row interaction is routed back into this object.
 */
public class CloudAppList extends BaseListView implements OnCheckedCloudAppListener, OnIconClickListener, OnItemClickListener {

    /**
     * Static, so it is shared by every instance. It must be set before askDelete, askRestore or
     * the resource lookups run, because they call toString on it or switch on it. The upload
     * receiver also ignores apps whose cloudService differs from it.
     */
    public static CloudService CLOUD_SERVICE;

    /**
     * Preference key under which setSortType stores the sort enum's toString and getSavedSortType
     * reads it back.
     */
    public static String PREF_SORT_TYPE = "cloud_list_sort_type";

    /**
     * Preference key under which setFilterType stores the filter enum's toString and
     * getSavedFilter reads it back.
     */
    public static String PREF_FILTER_TYPE = "cloud_list_filter_type";

    protected Prefs mPrefs;

    protected CloudAppListAdapter mAdapter;

    /**
     * Full set of backups for the service. The broadcast receiver adds to it and removes from it,
     * and checkNone clears checks across all of it, not just the visible rows.
     */
    protected List<CloudApp> mCloudApps = new ArrayList<CloudApp>();

    /**
     * Handed to the adapter by reference in the constructor, so it is always cleared and refilled
     * in place; assigning a new list would leave the adapter showing the old one.
     */
    protected List<CloudApp> mListItems = new ArrayList<CloudApp>();

    protected Filter mFilter;

    protected SortType mSortType;

    protected MenuItem mMenuItemSearch;

    protected View mSearchView;

    /**
     * When true, tapping a row toggles its check instead of opening the action dialog.
     */
    protected boolean mMultiSelectMode;

    protected MultiSelCloudApps mActionMode;

    /**
     * Lets unregisterBroadcastReceiver act only after a matching registration, so calling it twice
     * or after a skipped registration does nothing.
     */
    protected boolean mRegisteredReceiver;

    public boolean mLoaded;

    public CloudAppList(Activity context) {
        // Uses the root view of the activity's content frame as the parent.
        this(context, (ViewGroup) context.findViewById(android.R.id.content).getRootView());
    }

    /**
     * Wires the adapter to mListItems and to this object's callbacks before the saved filter and
     * sort are loaded. No items are shown until filter or sortAndFilter fills mListItems.
     */
    public CloudAppList(Context context, ViewGroup parent) {
        super(context, parent);
        mPrefs = new Prefs(context);
        mAdapter = new CloudAppListAdapter(context);
        mAdapter.setListItems(mListItems);
        mAdapter.setOnIconClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mActionMode = new MultiSelCloudApps(this);
        mActionMode.setOnActionClickListener(mOnActionClilckListener);
        mFilter = getSavedFilter();
        mSortType = getSavedSortType();
        mAdapter.setOnCheckedCloudAppListener(this);
        // The receiver is registered only when an activity is present, and mRegisteredReceiver
        // records whether this happened.
        if (getActivity() != null) {
            registerBroadcastReceiver();
        }
    }

    /**
     * Needs mMenuItemSearch to be assigned first; onCreateOptionsMenu does this just before
     * calling it. The EditText becomes the collapsible action view of the search item.
     */
    private void setSearchView() {
        mSearchView = new EditText(getContext());
        mSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText txt = ((EditText) mSearchView);
        txt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txt.setHint(android.R.string.search_go);
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke runs query on the whole text, which re-filters from mCloudApps
                // first, so deleting characters widens the results again.
                query(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mMenuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // On expand, focuses the field and asks the input method to toggle the soft
                // keyboard so typing can start at once.
                if (mSearchView instanceof EditText) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mSearchView.requestFocus();
                    if (imm != null) {
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires onTextChanged with an empty string; query("") matches
                // every label and so restores the full filtered list.
                if (mSearchView instanceof EditText) {
                    ((EditText) mSearchView).setText(null);
                } else {
                    query("");
                    filter();
                }
                return true;
            }
        });
        // Keeps the search item in the action bar and lets it collapse back to an icon.
        mMenuItemSearch.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mMenuItemSearch.setActionView(mSearchView);
    }

    /**
     * Confirms, then deletes one or more backups. The prompt can be turned off per service,
     * because the key ends with the service's lowercased toString; for a service whose toString is
     * "Box", the key is ask_delete_apps_on_box.
     */
    public void askDelete(final CloudApp... selected) {
        final String PREF_ASK_DELETE = "ask_delete_apps_on_" + CLOUD_SERVICE.toString().toLowerCase();
        final ArrayList<CloudApp> apps = new ArrayList<CloudApp>();
        apps.addAll(Arrays.asList(selected));
        // With no apps passed, it returns without a dialog and without clearing checks.
        if (apps.size() == 0) return;
        if (mPrefs.getBoolean(PREF_ASK_DELETE, true)) {
            // The message names the app when there is one; otherwise it uses the generic "selected
            // apps" string.
            String appName = apps.size() == 1 ? apps.get(0).label : getString(R.string.the_selected_apps);
            EasyDialog.Builder builder = new Builder(getContext()).setTitle(R.string.btn_delete_backup).setIcon(getCloudServiceDrawableId());
            builder.setMessage(getString(R.string.dm_confirm_ac_delete, appName)).
                    setCheckBox(R.string.cb_never_show_again, false, null).setNegativeButton(R.string.db_no, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining still clears every check.
                    checkNone();
                }
            }).setPositiveButton(R.string.db_yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Ticking "never show again" stores false under the per-service key, so later
                    // calls go straight to the else branch below.
                    if (((EasyDialog) dialog).getCheckBox().isChecked()) mPrefs.setBoolean(PREF_ASK_DELETE, false);
                    checkNone();
                    // A single app goes to delete, and several go to deleteSelected.
                    if (apps.size() == 1) {
                        delete(selected[0]);
                    } else {
                        deleteSelected(apps);
                    }
                }
            }).show();
        } else {
            // No prompt: clears the checks, then dispatches the same way as the dialog's positive
            // button.
            checkNone();
            if (apps.size() == 1) {
                delete(selected[0]);
            } else {
                deleteSelected(apps);
            }
        }
    }

    /**
     * Mirrors askDelete with its own per-service key, so the restore and delete prompts can be
     * turned off separately.
     */
    public void askRestore(final CloudApp... selected) {
        final String PREF_ASK_RESTORE = "ask_restore_apps_on_" + CLOUD_SERVICE.toString().toLowerCase();
        final ArrayList<CloudApp> apps = new ArrayList<CloudApp>();
        apps.addAll(Arrays.asList(selected));
        // An empty selection returns without a dialog.
        if (apps.size() == 0) return;
        if (mPrefs.getBoolean(PREF_ASK_RESTORE, true)) {
            final String appName = apps.size() == 1 ? apps.get(0).label : getString(R.string.the_selected_apps);
            EasyDialog.Builder builder = new Builder(getContext()).setTitle(R.string.btn_restore).setIcon(getCloudServiceDrawableId());
            builder.setMessage(getString(R.string.dm_confirm_ac_restore, appName)).
                    setCheckBox(R.string.cb_never_show_again, false, null).setNegativeButton(R.string.db_no, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkNone();
                }
            }).setPositiveButton(R.string.db_yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Ticking the box stores false under the restore key, so later restores skip
                    // the dialog.
                    if (((EasyDialog) dialog).getCheckBox().isChecked()) mPrefs.setBoolean(PREF_ASK_RESTORE, false);
                    checkNone();
                    // A single app goes to restore, and several go to restoreSelected.
                    if (apps.size() == 1) {
                        restore(selected[0]);
                    } else {
                        restoreSelected(apps);
                    }
                }
            }).show();
        } else {
            // No prompt: clears checks and restores right away.
            checkNone();
            if (apps.size() == 1) {
                restore(selected[0]);
            } else {
                restoreSelected(apps);
            }
        }
    }

    /**
     * Handles taps on the multi-select bar: the select actions change the check state, and the
     * delete and restore actions act on the checked visible rows.
     */
    private MultiSelCloudApps.OnActionClickListener mOnActionClilckListener = new MultiSelCloudApps.OnActionClickListener() {
        @Override
        public void onClick(MultiSelectAction item) {
            switch (item) {
            case SelectAll:
                // Checks every visible row.
                checkAll();
                break;
            case SelectInverse:
                // Flips the check on every visible row.
                checkInverse();
                break;
            case SelectNone:
                checkNone();
            case DeleteCloudApps:
                // Copies the checked visible rows. An empty selection does nothing. When not
                // logged in, it shows a toast and starts login instead of asking to delete.
                List<CloudApp> selected = new ArrayList<CloudApp>();
                selected.addAll(getSelected());
                if (!selected.isEmpty()) {
                    if (!isLoggedIn()) {
                        Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
                        logIn();
                        return;
                    }
                    askDelete(selected.toArray(new CloudApp[0]));
                }
                break;
            case RestoreCloudApps:
                // Same steps as delete: copy the checked rows, then either prompt for login or ask
                // to restore.
                selected = new ArrayList<CloudApp>();
                selected.addAll(getSelected());
                if (!selected.isEmpty()) {
                    if (!isLoggedIn()) {
                        Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
                        logIn();
                    } else {
                        askRestore(selected.toArray(new CloudApp[0]));
                    }
                }
            default:
                break;
            }
        }
    };

    /**
     * Only rows in mListItems are checked, so rows hidden by the filter or search keep their
     * previous state.
     */
    public void checkAll() {
        for (CloudApp app : mListItems) {
            app.checked = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Inverts only visible rows. With rows A checked and B unchecked, A ends unchecked and B
     * checked.
     */
    public void checkInverse() {
        for (CloudApp app : mListItems) {
            app.checked = !app.checked;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Walks mCloudApps rather than mListItems, so rows hidden by the filter or search are
     * unchecked too.
     */
    public void checkNone() {
        for (CloudApp app : mCloudApps) {
            app.checked = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void delete(CloudApp app) {

    }

    protected void deleteSelected(ArrayList<CloudApp> listItemsChecked) {

    }

    /**
     * Rebuilds mListItems from the full mCloudApps through mFilter, which drops any search
     * narrowing. It first makes AppLoader load the installed apps when it holds no list.
     */
    public void filter() {
        mListItems.clear();
        if (AppLoader.getTheAppList() == null) new AppLoader(getContext()).getInstalledApplications();
        mListItems.addAll(CloudAppFilter.filter(mFilter, mCloudApps));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps CLOUD_SERVICE to its icon, with a generic cloud icon for any other value. It is used as
     * the icon of the confirmation dialogs.
     */
    protected int getCloudServiceDrawableId() {
        switch (CLOUD_SERVICE) {
        case Dropbox:
            return R.drawable.dropbox;
        case Box:
            return R.drawable.box;
        case GoogleDrive:
            return R.drawable.gdrive;
        default:
            return R.drawable.ic_action_cloud;
        }
    }

    /**
     * Returns -1 for an unrecognised service, so a caller must check the value before using it as
     * a resource id.
     */
    protected int getCloudServiceStringId() {
        switch (CLOUD_SERVICE) {
        case Dropbox:
            return R.string.dropbox;
        case Box:
            return R.string.box;
        case GoogleDrive:
            return R.string.google_drive;
        default:
            return -1;
        }
    }

    /**
     * Compares the stored string with each Filter's toString. A missing or unrecognised value
     * falls back to All, the same as the default.
     */
    public CloudAppFilter.Filter getSavedFilter() {
        String type = mPrefs.getString(PREF_FILTER_TYPE, Filter.All.toString());
        for (Filter f : Filter.values()) {
            if (f.toString().equals(type)) return f;
        }
        return Filter.All;
    }

    /**
     * Same lookup for sort types, falling back to Name_Asc.
     */
    public CloudAppSorter.SortType getSavedSortType() {
        String type = mPrefs.getString(PREF_SORT_TYPE, SortType.Name_Asc.toString());
        for (SortType s : SortType.values()) {
            if (s.toString().equals(type)) return s;
        }
        return SortType.Name_Asc;
    }

    /**
     * Collects checked rows from mListItems only, so a checked row hidden by the filter or search
     * is not returned and is not acted on.
     */
    public List<CloudApp> getSelected() {
        List<CloudApp> selected = new ArrayList<CloudApp>();
        for (CloudApp app : mListItems) {
            if (app.checked) selected.add(app);
        }
        return selected;
    }

    /**
     * Returns false in this class, so every action guarded by it takes the login path here.
     */
    public boolean isLoggedIn() {

        return false;
    }

    public void logIn() {

    }

    /**
     * Ignores its arguments and recounts the checks over the visible rows. A count of zero with
     * the bar showing closes the bar and leaves multi-select. A positive count enters
     * multi-select, shows the bar and updates the count. Zero while the bar is hidden changes
     * nothing.
     */
    @Override
    public void onChecked(CloudApp app, boolean checked) {
        List<CloudApp> selected = getSelected();
        int num = selected.size();
        if (num == 0 && mActionMode.isShowing()) {
            mActionMode.finish();
            mMultiSelectMode = false;
        } else if (num > 0) {
            mMultiSelectMode = true;
            if (!mActionMode.isShowing()) mActionMode.show();
            mActionMode.setNumSelectedText(selected.size());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An icon tap opens the quick-action popup anchored to the tapped view.
     */
    @Override
    public void onClick(View view, CloudApp app) {
        showCloudAppQuickActions(view, app);
    }

    /**
     * Not an override here: the host forwards its menu callback to it, and without that call the
     * search view and the ticked filter and sort items never appear.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.cloud_app_list, menu);
        // Ticks the menu item for the filter restored in the constructor or last chosen.
        switch (mFilter) {
        case All:
            menu.findItem(R.id.menu_filter_all_backups).setChecked(true);
            break;
        case Downloaded:
            menu.findItem(R.id.menu_filter_user_apps).setChecked(true);
            break;
        case System:
            menu.findItem(R.id.menu_filter_system_apps).setChecked(true);
            break;
        case Not_Installed:
            menu.findItem(R.id.menu_filter_not_installed).setChecked(true);
            break;
        case Same_As_Installed:
            menu.findItem(R.id.menu_filter_same_as_installed).setChecked(true);
            break;
        case Older_Than_Installed:
            menu.findItem(R.id.menu_filter_older_than_installed).setChecked(true);
            break;
        case Newer_Than_Installed:
            menu.findItem(R.id.menu_filter_newer_than_installed).setChecked(true);
            break;
        case App_And_Data:
            menu.findItem(R.id.menu_filter_app_data_backup).setChecked(true);
            break;
        case App_Only:
            menu.findItem(R.id.menu_filter_app_backup).setChecked(true);
            break;
        default:
            break;
        }
        // Ticks the menu item for the current sort order.
        switch (mSortType) {
        case Name_Asc:
            menu.findItem(R.id.menu_sort_name_asc).setChecked(true);
            break;
        case Name_Desc:
            menu.findItem(R.id.menu_sort_name_desc).setChecked(true);
            break;
        case Size_Asc:
            menu.findItem(R.id.menu_sort_size_asc).setChecked(true);
            break;
        case Size_Desc:
            menu.findItem(R.id.menu_sort_size_desc).setChecked(true);
            break;
        case Date_Asc:
            menu.findItem(R.id.menu_sort_date_asc).setChecked(true);
            break;
        case Date_Desc:
            menu.findItem(R.id.menu_sort_date_desc).setChecked(true);
            break;
        default:
            break;
        }
        // Must be assigned before setSearchView, which dereferences it.
        mMenuItemSearch = menu.findItem(R.id.menu_search);
        setSearchView();
        return true;
    }

    /**
     * The host calls this to drop the receiver registered in the constructor; skipping it leaves
     * the receiver registered with LocalBroadcastManager.
     */
    public void onDestroy() {
        unregisterBroadcastReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which is backed by mListItems.
        CloudApp app = mAdapter.getItem(position);
        // In multi-select mode a tap flips the row's check and only redraws; it does not call
        // onChecked, so the bar's count is not updated here.
        if (mMultiSelectMode) {
            app.checked = !app.checked;
            mAdapter.notifyDataSetChanged();
        } else {
            showCloudAppDialog(app);
        }
    }

    /**
     * Returns true only for filter and sort items. Every other id returns false, including
     * multi-select and preferences, which it still acts on, so the host can continue its own
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        Filter filter = null;
        SortType sort = null;
        if (id == R.id.menu_filter_all_backups) {
            filter = Filter.All;
        } else
        if (id == R.id.menu_filter_user_apps) {
            filter = Filter.Downloaded;
        } else
        if (id == R.id.menu_filter_system_apps) {
            filter = Filter.System;
        } else
        if (id == R.id.menu_filter_not_installed) {
            filter = Filter.Not_Installed;
        } else
        if (id == R.id.menu_filter_same_as_installed) {
            filter = Filter.Same_As_Installed;
        } else
        if (id == R.id.menu_filter_older_than_installed) {
            filter = Filter.Older_Than_Installed;
        } else
        if (id == R.id.menu_filter_newer_than_installed) {
            filter = Filter.Newer_Than_Installed;
        } else
        if (id == R.id.menu_filter_app_data_backup) {
            filter = Filter.App_And_Data;
        } else
        if (id == R.id.menu_filter_app_backup) {
            filter = Filter.App_Only;
        }
        // For example, choosing "older than installed" saves Older_Than_Installed, rebuilds the
        // visible list, updates the empty view and ticks the item.
        if (filter != null) {
            setFilterType(filter);
            filter();
            toggleEmptyList();
            item.setChecked(true);
        } else {
            if (id == R.id.menu_sort_name_asc) {
                sort = SortType.Name_Asc;
            } else
            if (id == R.id.menu_sort_name_desc) {
                sort = SortType.Name_Desc;
            } else
            if (id == R.id.menu_sort_date_asc) {
                sort = SortType.Date_Asc;
            } else
            if (id == R.id.menu_sort_date_desc) {
                sort = SortType.Date_Desc;
            } else
            if (id == R.id.menu_sort_size_asc) {
                sort = SortType.Size_Asc;
            } else
            if (id == R.id.menu_sort_size_desc) {
                sort = SortType.Size_Desc;
            }
            // Sorting keeps the row count the same, so this branch does not refresh the empty
            // view.
            if (sort != null) {
                setSortType(sort);
                sort();
                item.setChecked(true);
            } else {
                if (id == R.id.menu_multi_select) {
                    // Enters multi-select without checking anything, so the bar can show a count
                    // of zero.
                    mMultiSelectMode = true;
                    if (!mActionMode.isShowing()) mActionMode.show();
                    mActionMode.setNumSelectedText(getSelected().size());
                    mAdapter.notifyDataSetChanged();
                }
                if (id == R.id.menu_preferences) startActivity(new Intent(mContext, CloudBackupPreferences.class));
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Each search starts from the full filtered set and keeps the rows whose lowercased label
     * contains the lowercased query. For example, "map" keeps "Maps" and "Bitmap Editor". An empty
     * query keeps every row.
     */
    public void query(String query) {
        filter();
        // A copy is needed because mListItems is cleared before being refilled from these same
        // rows.
        final List<CloudApp> clone = new ArrayList<CloudApp>();
        for (final CloudApp app : this.mListItems) {
            clone.add(app);
        }
        mListItems.clear();
        // Both sides are lowercased, so matching ignores case.
        query = query.toLowerCase();
        for (final CloudApp app : clone) {
            final String nameString = app.label.toLowerCase();
            if (nameString.contains(query)) {
                mListItems.add(app);
            }
        }
        mAdapter.notifyDataSetChanged();
        toggleEmptyList();
    }

    /**
     * Listens for the local deleted and uploaded broadcasts and records the registration for
     * unregisterBroadcastReceiver.
     */
    public void registerBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
        filter.addAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCloudAppReceiver, filter);
        mRegisteredReceiver = true;
    }

    /**
     * Applies cloud changes to mCloudApps, then re-sorts, re-filters and updates the empty view.
     * Both branches read the CloudApp parcelable stored under "cloud_apps".
     */
    private BroadcastReceiver mCloudAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP")) {
                Bundle extras = intent.getExtras();
                CloudApp app = (CloudApp) extras.getParcelable("cloud_apps");
                String packageName = app.packageName;
                // Removes every entry whose package name matches the deleted app.
                Iterator<CloudApp> iterator = mCloudApps.iterator();
                while (iterator.hasNext()) {
                    CloudApp cloudApp = iterator.next();
                    if (cloudApp.packageName.equals(packageName)) iterator.remove();
                }
                sortAndFilter();
                toggleEmptyList();
            } else if (action.equals("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP")) {
                Bundle extras = intent.getExtras();
                CloudApp app = (CloudApp) extras.getParcelable("cloud_apps");
                // Uploads for a service other than CLOUD_SERVICE are ignored.
                if (app.cloudService != CloudAppList.CLOUD_SERVICE) return;
                final String packageName = app.packageName;
                Iterator<CloudApp> iterator = mCloudApps.iterator();
                // replace any older entry of the same package, keeping its icon
                while (iterator.hasNext()) {
                    CloudApp cloudApp = iterator.next();
                    if (cloudApp.packageName.equals(packageName)) {
                        // The new entry takes the icon of the entry it replaces.
                        app.icon = cloudApp.icon;
                        iterator.remove();
                    }
                }
                // The new entry is appended, and sortAndFilter then places it according to the
                // current sort and filter.
                mCloudApps.add(app);
                sortAndFilter();
                toggleEmptyList();
            }
        }
    };

    protected void restore(CloudApp app) {

    }

    protected void restoreSelected(ArrayList<CloudApp> apps) {

    }

    /**
     * Saves and applies the filter, but does not re-filter; the caller follows with filter().
     */
    public void setFilterType(Filter type) {
        mPrefs.setString(PREF_FILTER_TYPE, type.toString());
        mFilter = type;
    }

    /**
     * Saves and applies the sort, but does not re-sort; the caller follows with sort().
     */
    public void setSortType(SortType sort) {
        mPrefs.setString(PREF_SORT_TYPE, sort.toString());
        mSortType = sort;
    }

    /**
     * When logged in, shows a list dialog with Restore and Delete. The tapped row index selects a
     * row of resIds, and its string id decides the action. Restore runs directly, without
     * askRestore's confirmation, while Delete goes through askDelete. When not logged in, it
     * starts login.
     */
    protected void showCloudAppDialog(final CloudApp app) {
        if (isLoggedIn()) {
            final int[][] resIds = { { R.string.btn_restore, R.drawable.ic_action_install_apk },
                    { R.string.db_delete, R.drawable.ic_action_delete } };
            List<ListItem> listItems = new ArrayList<ListItem>();
            final Resources res = mContext.getResources();
            // Builds the dialog rows in resIds order, so `which` in the click handler indexes the
            // same pair.
            for (final int[] ids : resIds) {
                String title = mContext.getString(ids[0]);
                Drawable icon = res.getDrawable(ids[1]);
                listItems.add(new ListItem(icon, title));
            }
            new EasyDialog.Builder(mContext).setTitle(app.label).setIcon(app.icon).setItems(listItems, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    int id = resIds[which][0];
                    if (id == R.string.btn_restore) {
                        restore(app);
                    } else if (id == R.string.db_delete) {
                        askDelete(app);
                    }
                }
            }).setPositiveButton(R.string.db_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            logIn();
        }
    }

    /**
     * Same two actions as showCloudAppDialog, shown as a popup. Each action's position maps back
     * into resIds. When not logged in, it shows nothing and does not start login.
     */
    protected void showCloudAppQuickActions(View view, final CloudApp app) {
        if (isLoggedIn()) {
            final QuickAction3D quickAction = new QuickAction3D(mContext);
            final int[][] resIds = { { R.string.btn_restore, R.drawable.ic_action_install_apk },
                    { R.string.db_delete, R.drawable.ic_action_delete } };
            final Resources res = mContext.getResources();
            for (final int[] ids : resIds) {
                String title = mContext.getString(ids[0]);
                Drawable icon = res.getDrawable(ids[1]);
                ActionItem ac = new ActionItem();
                ac.setIcon(icon);
                ac.setTitle(title);
                quickAction.addActionItem(ac);
            }
            quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction3D source, int pos, int actionId) {
                    int id = resIds[pos][0];
                    if (id == R.string.btn_restore) {
                        restore(app);
                    } else if (id == R.string.db_delete) {
                        askDelete(app);
                    }
                }
            });
            quickAction.show(view);
        }
    }

    /**
     * Does nothing when this view is not hosted by a SherlockActivity.
     */
    public void showSupportProgress(boolean visible) {
        SherlockActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.setSupportProgressBarVisibility(visible);
        }
    }

    /**
     * Sorts both lists in place, so the visible rows reorder without losing the current filter or
     * search.
     */
    public void sort() {
        CloudAppSorter.sort(mSortType, mCloudApps);
        CloudAppSorter.sort(mSortType, mListItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the full list, then rebuilds the visible rows through the current filter in the same
     * way as filter(). Any search text is no longer applied afterwards.
     */
    public void sortAndFilter() {
        CloudAppSorter.sort(mSortType, mCloudApps);
        CloudAppSorter.sort(mSortType, mListItems);
        mListItems.clear();
        if (AppLoader.getTheAppList() == null) new AppLoader(getContext()).getInstalledApplications();
        mListItems.addAll(CloudAppFilter.filter(mFilter, mCloudApps));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the empty view based on the visible rows. The small secondary message is set
     * only when the list is empty.
     */
    protected void toggleEmptyList() {
        final boolean isEmpty = mListItems.isEmpty();
        showEmptyList(isEmpty, R.string.empty_cloud_list);
        if (isEmpty) setSmallMessage(R.string.empty_cloud_list_small);
    }

    /**
     * Safe to call repeatedly: the flag is cleared after the first unregistration.
     */
    public void unregisterBroadcastReceiver() {
        if (mRegisteredReceiver) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCloudAppReceiver);
            mRegisteredReceiver = false;
        }
    }

}
