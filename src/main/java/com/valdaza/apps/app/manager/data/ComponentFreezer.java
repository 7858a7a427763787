/*
 * Shows one package's activities, receivers, services and providers in a sectioned list, and
 * toggles each component's enabled state with a root `pm enable` or `pm disable` command. load()
 * reads the package details on a worker thread and builds a flat list in which each section title
 * string is followed by its components. It then posts back to mHandler, which either installs that
 * list with a new ListAdapter or shows a failure message. A tap on a component goes through
 * askToggleComponent, which checks premium status and the confirmation preference before
 * toggleComponentEnabledState runs the command off the UI thread. The loader, the toggle and the
 * adapter all share mPackageDetails and mListItems, and the adapter exists only after a successful
 * load has set them.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.ComponentInfoUtil;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.root.Shell;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.apps.views.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class ComponentFreezer extends BaseListView implements AdapterView.OnItemClickListener {
	private static final String TAG = "ComponentFreezer";
	/**
	 * Preference key; while it is absent or true, a confirmation dialog is shown before every
	 * toggle.
	 */
	private static final String SHOW_CONFIRM_DIALOG = "confirm_toggle_component_state";
	
	private ComponentInfoUtil mComponentUtil;
	private ComponentInfoUtil.PackageDetails mPackageDetails;
	/**
	 * Mixed list of String section titles and ComponentInfoHolder rows, where each title comes
	 * directly before its own components.
	 */
	private List<Object> mListItems;
	private ListAdapter mAdapter;
	private SharedPreferences mSharedPrefs;
	private Typeface mRobotoRegular;
	private Typeface mRobotoThin;
	private Typeface mRobotoLight;
	
	public ComponentFreezer(Activity activity) {
		super(activity);
		mComponentUtil = new ComponentInfoUtil(activity.getApplicationContext());
		mListItems = new ArrayList<Object>();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The typefaces are loaded once here so getView can reuse them on every row bind.
		mRobotoRegular = ThemeUtil.getRobotoRegular(getAssets());
		mRobotoThin = ThemeUtil.getRobotoThin(getAssets());
		mRobotoLight = ThemeUtil.getRobotoLight(getAssets());
		setFastScrollEnabled(true);
		setOnItemClickListener(this);
		AppUtils.checkPremiumFeature(activity, "show_component_freezer_premium_dialog");
	}
	
	/**
	 * Users without premium get the premium dialog and nothing is toggled; with confirmation
	 * turned off, the toggle runs at once. The message reads, for example, "disable MainActivity"
	 * for a component that is currently enabled.
	 */
	private void askToggleComponent(final ComponentInfoUtil.ComponentInfoHolder component) {
		if (!AppUtils.isPremiumVersion(mContext)) {
			AppUtils.showPremiumVersionDialog(mContext);
			return;
		}
		boolean showDialog = mSharedPrefs.getBoolean(SHOW_CONFIRM_DIALOG, true);
		if (!showDialog) {
			toggleComponentEnabledState(component);
			return;
		}
		String action = (component.isEnabled) ? "disable" : "enable";
		String item = component.label;
		StringBuilder messageFormat = new StringBuilder().append(action).append(" ").append(item);
		String message = messageFormat.toString();
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_confirm)
				.setIcon(R.drawable.warning)
				.setMessage(getString(R.string.dm_confirm_toggle_component, message))
				.setCheckBox(R.string.cb_never_show_again, false,
						new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Ticking "never show again" stores false. The setting is saved as
								// soon as the box changes, even if the user then cancels.
								SharedPreferences.Editor editor = mSharedPrefs.edit();
								editor.putBoolean(SHOW_CONFIRM_DIALOG, !isChecked);
								editor.commit();
							}
						})
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						toggleComponentEnabledState(component);
					}
				})
				.show();
	}
	
	/**
	 * Sorts components into four buckets in one pass, keeping their order within each bucket; a
	 * component of none of the four kinds is left out. Empty groups get no title, so 2 activities
	 * and 1 service give [Activities, a1, a2, Services, s1]. Requires mPackageDetails to be set.
	 */
	private List<Object> getListItems() {
		List<Object> items = new ArrayList<Object>();
		
		List<ComponentInfoUtil.ComponentInfoHolder> activities = new ArrayList<ComponentInfoUtil.ComponentInfoHolder>();
		List<ComponentInfoUtil.ComponentInfoHolder> receivers = new ArrayList<ComponentInfoUtil.ComponentInfoHolder>();
		List<ComponentInfoUtil.ComponentInfoHolder> services = new ArrayList<ComponentInfoUtil.ComponentInfoHolder>();
		List<ComponentInfoUtil.ComponentInfoHolder> providers = new ArrayList<ComponentInfoUtil.ComponentInfoHolder>();
		
		for (ComponentInfoUtil.ComponentInfoHolder component : mPackageDetails.components) {
			if (component.isActivity()) {
				activities.add(component);
			} else if (component.isReceiver()) {
				receivers.add(component);
			} else if (component.isService()) {
				services.add(component);
			} else if (component.isProvider()){
				providers.add(component);
			}
		}
		
		if (!activities.isEmpty()) {
			items.add(getString(R.string.activities));
			items.addAll(activities);
		}
		if (!receivers.isEmpty()) {
			items.add(getString(R.string.receivers));
			items.addAll(receivers);
		}
		if (!services.isEmpty()) {
			items.add(getString(R.string.services));
			items.addAll(services);
		}
		if (!providers.isEmpty()) {
			items.add(getString(R.string.providers));
			items.addAll(providers);
		}
		
		return items;
	}
	
	private void toggleComponentEnabledState(final ComponentInfoUtil.ComponentInfoHolder component) {
		final EasyDialog pbarDialog = new EasyDialog.Builder(getContext())
				.setIndeterminateProgress(R.string.please_wait)
				.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				String packageName = mPackageDetails.packageInfo.packageName;
				String className = component.componentInfo.name;
				StringBuilder cmdBuilder = new StringBuilder();
				cmdBuilder.append("pm ");
				if (component.isEnabled)
					cmdBuilder.append("disable");
				else
					cmdBuilder.append("enable");
				// Builds a command such as "pm disable com.example/com.example.MainActivity",
				// choosing the verb from the cached isEnabled flag.
				cmdBuilder.append(" ").append(packageName).append("/").append(className);
				final Shell.CommandResult result = RootHelper.executeAsRoot(new String[] { cmdBuilder.toString() });
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pbarDialog.dismiss();
						// The text is built from the state before the flip, so it names the change
						// that was attempted.
						StringBuilder message = new StringBuilder()
								.append((component.isEnabled) ? getString(R.string.disabled) :
									getString(R.string.enabled))
								.append(" ").append(component.label);
						// The cached flag is flipped only when the command succeeds;
						// notifyDataSetChanged then redraws the row's enabled label.
						if (result.success()) {
							component.isEnabled = !component.isEnabled;
							mAdapter.notifyDataSetChanged();
						} else {
							message.insert(0, "Failed to ");
						}
						Toast.makeText(getApplicationContext(), message.toString(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
	
	/**
	 * listener.onStart runs on the calling thread before any work. onFinished runs on the handler
	 * thread with the details, or with null when the package was not found.
	 */
	public void load(final OnLoadListener listener, final String packageName) {
		if (listener != null) listener.onStart(packageName);
		hideList();
		showProgress();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				List<Object> items = null;
				try {
					// If the package is not found, mPackageDetails is cleared and the failure
					// message is shown.
					mPackageDetails = mComponentUtil.getPackageDetails(packageName);
					items = getListItems();
				} catch (PackageManager.NameNotFoundException e) {
					mPackageDetails = null;
					Log.e(TAG, packageName + " was not found by PackageManager.");
				}
				final List<Object> loadedItems = items;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the previous mListItems stay in place, and no new adapter is
						// installed.
						if (loadedItems != null) mListItems = loadedItems;
						if (listener != null) listener.onFinished(mPackageDetails);
						if (mPackageDetails != null) {
							hideProgress();
							showList();
							mAdapter = new ListAdapter();
							mListView.setAdapter(mAdapter);
						} else {
							setCenterMessage("Failed loading components for this app.");
						}
					}
				});
			}
		}.start();
	}
	
	public void load(final String packageName) {
		load(null, packageName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on section titles do nothing; only component rows open the toggle flow.
		Object item = mAdapter.getItem(position);
		
		if (item instanceof ComponentInfoUtil.ComponentInfoHolder) {
			askToggleComponent((ComponentInfoUtil.ComponentInfoHolder) item);
		}
	}
	
	public static interface OnLoadListener {
		public void onStart(String packageName);
		public void onFinished(ComponentInfoUtil.PackageDetails details);
	}
	
	/**
	 * Serves two row types, marked by storing ID_TITLE or ID_COMPONENT as the view's id. A
	 * recycled view is reused only when that id matches the row being bound, so a title layout is
	 * never bound as a component row.
	 */
	class ListAdapter extends BaseAdapter {
		
		static final int ID_TITLE = 1;
		static final int ID_COMPONENT = 2;
		
		private LayoutInflater mInflater;
		
		public ListAdapter() {
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mListItems.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			int viewId = 0;
			Object item = getItem(position);
			
			if (item instanceof ComponentInfoUtil.ComponentInfoHolder) {
				viewId = ID_COMPONENT;
			} else if (item instanceof String) {
				viewId = ID_TITLE;
			} else {
				// getListItems adds only Strings and ComponentInfoHolders, so this branch is not
				// reached for lists built there.
				return v;
			}
			
			ViewHolder vh = null;
			if (convertView != null && convertView.getId() == viewId)
				vh = (ViewHolder) (v = convertView).getTag();
			else {
				v = null;
				vh = new ViewHolder();
				switch (viewId) {
				case ID_TITLE:
					v = mInflater.inflate(R.layout.lv_title_row, null);
					vh.titleText = (TextView) v.findViewById(R.id.title);
					break;
				case ID_COMPONENT:
					v = mInflater.inflate(R.layout.component_row, null);
					vh.colorView = v.findViewById(R.id.color);
					vh.componentImage = (ImageView) v.findViewById(R.id.icon);
					vh.componentText = (TextView) v.findViewById(R.id.name);
					vh.classPathText = (TextView) v.findViewById(R.id.class_path);
					vh.enabledText = (TextView) v.findViewById(R.id.enabled_text);
					break;
				}
				// Stamping the id and the holder here is what lets the recycling check above
				// recognise this view later.
				v.setId(viewId);
				v.setTag(vh);
			}
			
			// Title rows are disabled and not clickable, so they act as plain section dividers in
			// the list.
			if (viewId == ID_TITLE) {
				v.setEnabled(false);
				v.setClickable(false);
				v.setSelected(true);
				v.setBackgroundResource(R.drawable.bg_stripes_dark_drawable);
			}
			
			vh.setItem(item);
			
			return v;
		}
		
		class ViewHolder {
			View colorView;
			ImageView componentImage;
			TextView titleText;
			TextView componentText;
			TextView classPathText;
			TextView enabledText;
			
			public void setComponent(ComponentInfoUtil.ComponentInfoHolder component) {
				// Compares the icons by reference: a component that shares the app's own icon
				// shows none, so only distinct icons appear.
				if (component.icon == mPackageDetails.appIcon) {
					componentImage.setVisibility(View.GONE);
				} else {
					componentImage.setVisibility(View.VISIBLE);
					componentImage.setImageDrawable(component.icon);
				}
				
				// The strip colour marks the section: green for activities, blue for receivers,
				// red for services, gray for providers.
				if (component.isActivity()) {
					colorView.setBackgroundResource(R.drawable.bg_repeat_green);
				} else if (component.isReceiver()) {
					colorView.setBackgroundResource(R.drawable.bg_repeat_blue);
				} else if (component.isService()) {
					colorView.setBackgroundResource(R.drawable.bg_repeat_red);
				} else if (component.isProvider()) {
					colorView.setBackgroundResource(R.drawable.bg_repeat_gray);
				}
				
				if (component.isEnabled) {
					enabledText.setText(R.string.enabled);
					enabledText.setTextColor(Color.rgb(0, 142, 0));
				} else {
					enabledText.setText(R.string.disabled);
					enabledText.setTextColor(Color.rgb(178, 0, 0));
				}
				
				componentText.setText(component.label);
				classPathText.setText(component.componentInfo.name);
				
				componentText.setTypeface(mRobotoRegular, Typeface.BOLD);
				classPathText.setTypeface(mRobotoThin);
				enabledText.setTypeface(mRobotoLight);
			}
			
			public void setItem(Object item) {
				if (item instanceof String) {
					setTitle((String) item);
				} else if (item instanceof ComponentInfoUtil.ComponentInfoHolder) {
					setComponent((ComponentInfoUtil.ComponentInfoHolder) item);
				}
			}
			
			public void setTitle(String title) {
				titleText.setText(title);
				titleText.setTypeface(mRobotoRegular, Typeface.BOLD);
				titleText.setTextColor(getColor(R.color.ics));
			}
		}
	}
}
