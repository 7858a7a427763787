package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppActionsDatabase;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.apps.views.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppActionsHistory extends BaseListView implements AdapterView.OnItemClickListener {

	private static final String TAG = "AppActionsHistory";

	public interface OnLoadListener {
		public void onStart();

		public void onFinished();
	}

	/**
	 * One history row. The packages list keeps the stored order, map holds the per-package success
	 * flag, and appNames holds the optional stored display names.
	 */
	class ActionItem {
		public int id;
		public AppAction.Action action;
		public String actionName;
		public String dateAgo;
		public String state;
		public long time;
		public List<String> packages;
		public HashMap<String, Boolean> map;
		public HashMap<String, String> appNames;

		public ActionItem(int id, AppAction.Action action, String state, long time, List<String> pkgs, HashMap<String, Boolean> map,
				HashMap<String, String> appNames) {
			this.id = id;
			this.action = action;
			this.state = state;
			this.time = time;
			this.packages = pkgs;
			this.map = map;
			this.appNames = appNames;
			dateAgo = getDateAgo(time);
			// Turns the enum name into a display title, e.g. "BACKUP_APPS" becomes "BACKUP APPS".
			actionName = action.toString().replaceAll("_", " ");
		}
	}

	class ListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = LayoutInflater.from(getContext());
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			return mHistory.size();
		}

		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the
		 *            adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public ActionItem getItem(int position) {
			return mHistory.get(position);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			return mHistory.get(position).id;
		}

		/**
		 * Get a View that displays the data at the specified position in the
		 * data set. You can either create a View manually or inflate it from an
		 * XML layout file. When the View is inflated, the parent View (GridView,
		 * ListView...) will apply layout parameters defined in the layout file.
		 * You can also create an entirely new view, or reuse an old view by
		 * calling convertView.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible. Note: You should check
		 *            that this view is non-null and of an appropriate type before
		 *            using. If it is not possible to convert this view to
		 *            display the correct data, this method can create a new
		 *            view.
		 * @param parent
		 *            This is the parent that this view will eventually be
		 *            attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.app_action_history_row, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.delete_button);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				holder.countText = (TextView) convertView.findViewById(R.id.num_packages);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ActionItem actionItem = getItem(position);

			// Any state other than "completed" gets the failure icon, including "canceled" and
			// in-progress rows.
			if (actionItem.state.equals("completed")) {
				holder.imageView.setImageResource(R.drawable.success);
			} else {
				holder.imageView.setImageResource(R.drawable.failure);
			}
			holder.title.setText(actionItem.actionName);
			if (actionItem.state.equals("completed")) {
				holder.summary.setText(getString(R.string.completed_ago, actionItem.dateAgo));
			} else {
				holder.summary.setText(getString(R.string.started_ago, actionItem.dateAgo));
			}
			if (actionItem.state.equals("canceled")) {
				holder.countText.setText(R.string.cancelled);
				holder.countText.setTextColor(Color.RED);
			} else {
				int pkgCount = actionItem.packages.size();
				// Plural "s" is added only for counts above 1, so a count of 0 reads "0 app".
				holder.countText.setText(String.format("%d app", pkgCount) + (pkgCount > 1 ? "s" : ""));
				holder.countText.setTextColor(Color.WHITE);
			}

			holder.title.setTypeface(mRobotoRegular, Typeface.BOLD);
			holder.summary.setTypeface(mRobotoThin);
			holder.countText.setTypeface(mRobotoLight);

			// A new listener is set on every bind because recycled rows must delete the item now
			// shown, not the one they were first created for.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is removed from the list before the database delete, so the UI
					// updates even if the database call fails.
					mHistory.remove(actionItem);
					notifyDataSetChanged();
					mDatabase.open(false);
					mDatabase.delete(actionItem.id);
					mDatabase.close();
					if (mHistory.isEmpty()) {
						setCenterMessage(getString(R.string.empty_history));
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			ImageView deleteIcon;
			RelativeLayout deleteButton;
			TextView title;
			TextView summary;
			TextView countText;
		}

	}

	private List<ActionItem> mHistory = new ArrayList<ActionItem>();
	private AppActionsDatabase mDatabase;
	private ListAdapter mAdapter;
	/**
	 * These field initialisers run after the super constructor, so getAssets() must already work
	 * from state that BaseListView set up.
	 */
	private Typeface mRobotoRegular = ThemeUtil.getRobotoRegular(getAssets());
	private Typeface mRobotoThin = ThemeUtil.getRobotoThin(getAssets());
	private Typeface mRobotoLight = ThemeUtil.getRobotoLight(getAssets());

	public AppActionsHistory(Activity activity) {
		super(activity);
		mAdapter = new ListAdapter();
		mDatabase = new AppActionsDatabase(getContext());
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
	}

	private String getDateAgo(long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	private void showDetails(final ActionItem item) {
		Drawable defaultIcon = getDrawable(R.drawable.sym_def_app_icon);
		List<AppInfo> theAppList = AppLoader.getTheAppList();
		List<EasyDialog.ListItem> list = new ArrayList<EasyDialog.ListItem>();

		for (final String pkg : item.packages) {
			boolean success = false;
			Object o = item.map.get(pkg);
			// A missing entry counts as a failure and a missing name falls back to the package
			// name.
			if (o != null && o instanceof Boolean) {
				success = (Boolean) o;
			}

			String name = pkg;
			o = item.appNames.get(pkg);
			if (o != null && o instanceof String) {
				name = (String) o;
			}

			Drawable icon = defaultIcon;
			if (theAppList != null) {
				// An app that is still installed overrides the stored name and icon with its
				// current ones. The whole list is scanned for every package, so with duplicate
				// entries the last match wins.
				for (AppInfo app : theAppList) {
					if (app.packageName.equals(pkg)) {
						icon = app.getAppIcon(getResources(), getPackageManager());
						name = app.getAppName(getPackageManager());
					}
				}
			}

			EasyDialog.ListItem li = new EasyDialog.ListItem();
			li.icon = icon;
			li.label = name;
			li.subLabel = getString(success ? R.string.success : R.string.failed);
			li.subLabelColor = success ? Color.GREEN : Color.RED;

			list.add(li);
		}

		new EasyDialog.Builder(mContext).setTitle(item.actionName).setIcon(AppAction.getActionDrawableId(item.action))
				.setItems(list, null)
				.setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void clearAllHistory() {
		mDatabase.open(false);
		mDatabase.deleteAll();
		mDatabase.close();
		mHistory.clear();
		mAdapter.notifyDataSetChanged();
		setCenterMessage(getString(R.string.empty_history));
	}

	public void load() {
		load(new OnLoadListener() {
			@Override
			public void onStart() {
				SherlockActivity sa = getSherlockActivity();
				if (sa != null) {
					sa.setSupportProgressBarVisibility(true);
				}
			}

			@Override
			public void onFinished() {
				SherlockActivity sa = getSherlockActivity();
				if (sa != null) {
					sa.setSupportProgressBarVisibility(false);
				}
			}
		});
	}

	public void load(final OnLoadListener listener) {
		if (listener != null) {
			listener.onStart();
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		showProgress();
		hideList();

		// The database is read on a worker thread. Results are collected into a separate list and
		// only swapped into mHistory on the handler, so the adapter never sees a half-built list.
		new Thread() {
			public void run() {
				Looper.prepare();

				final List<ActionItem> newHistory = new ArrayList<ActionItem>();

				mDatabase.open(false);
				Cursor c = mDatabase.fetchAll();
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					try {
						final int id = c.getInt(0);
						final String actionName = c.getString(1);
						String apps = c.getString(2);
						final String state = c.getString(3);
						final long time = c.getLong(4);
						AppAction.Action action = null;
						for (AppAction.Action a : AppAction.Action.values()) {
							if (a.toString().equals(actionName)) {
								action = a;
								break;
							}
						}

						// Rows with an action name that no longer matches an enum value are
						// skipped. The finally block still advances the cursor.
						if (action == null) {
							continue;
						}

						final HashMap<String, Boolean> map = new HashMap<String, Boolean>();
						final HashMap<String, String> appNames = new HashMap<String, String>();
						final List<String> pkgs = new ArrayList<String>();
						// Stored format is "pkg:true;pkg2:false:Name". Entries with fewer than two
						// fields are dropped, and a third field becomes the display name. A flag
						// counts as true only for the exact text "true".
						for (String app : apps.split(";")) {
							String[] tokens = app.split(":");
							int len;
							if ((len = tokens.length) >= 2) {
								String pkg = tokens[0];
								map.put(pkg, tokens[1].equals("true"));
								pkgs.add(pkg);
								if (len == 3) {
									appNames.put(pkg, tokens[2]);
								}
							}
						}
						newHistory.add(new ActionItem(id, action, state, time, pkgs, map, appNames));
					} catch (Exception e) {
						Log.e(TAG, "Failed loading row " + i, e);
					} finally {
						// advance even when the row is skipped or fails to load
						c.moveToNext();
					}
				}
				c.moveToFirst();
				mDatabase.close();

				Collections.sort(newHistory, new Comparator<ActionItem>() {
					@Override
					public int compare(ActionItem o1, ActionItem o2) {
						// Sorts newest first. Time is compared directly rather than by
						// subtracting, which avoids long-to-int overflow.
						return o1.time == o2.time ? 0 : o1.time > o2.time ? -1 : 1;
					}
				});

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFinished();
						}

						// The listener is told first, then the list is replaced, and an empty
						// result shows the empty-history message instead of the list.
						mHistory.clear();
						mHistory.addAll(newHistory);
						mAdapter.notifyDataSetChanged();

						hideProgress();
						if (mHistory.isEmpty()) {
							setCenterMessage(getString(R.string.empty_history));
						} else {
							showList();
						}

					}
				});
			}
		}.start();
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.clear_all_history).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Callback method to be invoked when an item in this AdapterView has been
	 * clicked.
	 * 
	 * @param parent
	 *            The AdapterView where the click happened.
	 * @param view
	 *            The view within the AdapterView that was clicked (this will be
	 *            a view provided by the adapter).
	 * @param position
	 *            The position of the view in the adapter.
	 * @param id
	 *            The row id of the item that was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An action still running has the state "in_progress".
		if (mAdapter.getItem(position).state.equals("in_progress")) {
			ThemeUtil.showLongToast(getApplicationContext(), R.string.tst_action_is_still_running);
		} else {
			showDetails(mAdapter.getItem(position));
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;

		switch (item.getItemId()) {
		// Matches the item id 1 given to the menu item in onCreateOptionsMenu.
		case 1:
			clearAllHistory();
			value = true;
			break;
		}

		return value;
	}

}
