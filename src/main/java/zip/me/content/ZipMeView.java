/*
 * Collects a mixed list of things to pack (installed apps, files, folders, and data or system
 * categories) in mData, shows it in a grid, and passes a copy to UpdateZipper to build a zip.
 * Items arrive from the add dialog, the options menu, the file pickers, the category dialogs and
 * the app-selection activity result. Each arrival updates the shared list, notifies mAdapter and
 * calls setLayout. Tapping a cell toggles its selection, and MultiSelMenu.update then shows,
 * refreshes or closes the action mode offering remove, select all and invert. The host activity
 * must forward onCreateOptionsMenu, onOptionsItemSelected and onActivityResult for those paths to
 * work.
 */
package zip.me.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.root.RootHelper;
import com.valdaza.apps.theme.BaseData;
import com.valdaza.apps.theme.ThemeUtil;
import com.valdaza.apps.util.Helpers;
import com.valdaza.apps.util.Prefs;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zip.me.R;
import zip.me.activities.SelAppsActivity;
import zip.me.util.UpdateZipper;

/**
 * mContext, mRootView and the findViewById, getString, getResources and getActivity helpers used
 * below are not declared here, so they come from BaseData.
 */
public class ZipMeView 
extends
		BaseData
implements
		AdapterView.OnItemClickListener		
{
	/**
	 * Caches the child views of one grid cell, so getView can rebind a recycled cell without
	 * searching its layout again.
	 */
	static class ViewHolder {
		RelativeLayout iconHolder; 
		ImageView imageView;
		TextView textView;
		ImageView checkmark;
	}
	
    /**
     * A selectable data or system category. id holds the string resource id of its title, copied
     * from ListItem.data in showItems, and isChecked is used both in the category dialog and in
     * the main grid.
     */
    public static class AppDataItem {
    	public Drawable icon;
    	public int		id;
    	public boolean	isChecked;
    	public String	name;
    }

	/**
	 * Draws cells for AppInfo, FileInfo and AppDataItem entries, each with an icon, a label and a
	 * checkmark. setListItems must be called before anything else, because mData starts out null.
	 */
	public static class GridAdapter
	extends
			BaseAdapter
	{
		private Context mContext;
		private PackageManager mPm;
		private Resources mRes;
		private LayoutInflater mInflater;
		/**
		 * Holds the caller's list itself rather than a copy, so changes the caller makes show up
		 * after notifyDataSetChanged.
		 */
		private List<Object> mData;
		/**
		 * Background of unselected cells: alpha 0x80 over dark grey, so half transparent.
		 * showItems sets it to transparent, and selected cells always use the fixed 0xFF0099CC.
		 */
		public int mBackgroundColor = 0x802A2A2A;
		
		public GridAdapter(Context context) {
			mContext = context;
			mPm = mContext.getPackageManager();
			mRes = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
		}
		
		/**
		 * Appends to the shared list without notifying, so the caller must call
		 * notifyDataSetChanged afterwards.
		 */
		public void addApps(List<AppInfo> appInfos) {
			for (AppInfo appInfo : appInfos) 
				mData.add(appInfo);
		}
		
		/**
		 * Filters the mixed list down to its AppInfo entries, keeping their order, and returns
		 * them in a new list.
		 */
		public List<AppInfo> getAppList() {
			List<AppInfo> appList = new ArrayList<AppInfo>();
			for (Object obj : mData) {
				if (obj instanceof AppInfo)
					appList.add((AppInfo) obj);
			}
			return appList;
		}
		
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Uses the item's hashCode as its id, so ids follow the item rather than its position; two
		 * items with equal hash codes would share an id.
		 */
		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A fresh cell is inflated and gets its holder attached as a tag; a recycled
			// convertView already carries one, which is read back instead.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.gv_item_simple_app, null, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.icon);
				holder.textView = (TextView) view.findViewById(R.id.app_name);
				holder.iconHolder = (RelativeLayout) view.findViewById(R.id.icon_placeholder);
				holder.checkmark = (ImageView) view.findViewById(R.id.checkmark_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) (view = convertView).getTag();
			}
			
            Object item = getItem(position);
            // Each type sets the icon and label, then shows either the checkmark on a blue
            // background or no checkmark on mBackgroundColor, so a recycled cell never keeps its
            // old selection look.
            if (item instanceof AppInfo) {
            	AppInfo appInfo = (AppInfo) item;
            	// The app's icon and name are looked up through the PackageManager each time the
            	// cell is bound.
            	Drawable appIcon = appInfo.getAppIcon(mRes, mPm);
            	String appName = appInfo.getAppName(mPm);
            	
            	holder.imageView.setImageDrawable(appIcon);
            	holder.textView.setText(appName);
            	
            	if (appInfo.isChecked) {
            		holder.checkmark.setVisibility(View.VISIBLE);
            		view.setBackgroundColor(0xFF0099CC);
            	} else {
            		holder.checkmark.setVisibility(View.GONE);
            		view.setBackgroundColor(mBackgroundColor);
            	}
            } else if (item instanceof FileInfo) {
            	FileInfo f = (FileInfo) item;
            	Drawable icon = f.getFileIcon();
            	holder.imageView.setImageDrawable(icon);
            	holder.textView.setText(f.getFilename());
            	if (f.isSelected()) {
            		holder.checkmark.setVisibility(View.VISIBLE);
            		view.setBackgroundColor(0xFF0099CC);
            	} else {
            		holder.checkmark.setVisibility(View.GONE);
            		view.setBackgroundColor(mBackgroundColor);
            	}
            } else if (item instanceof AppDataItem) {
            	AppDataItem f = (AppDataItem) item;
            	Drawable icon = f.icon;
            	holder.imageView.setImageDrawable(icon);
            	holder.textView.setText(f.name);
            	if (f.isChecked) {
            		holder.checkmark.setVisibility(View.VISIBLE);
            		view.setBackgroundColor(0xFF0099CC);
            	} else {
            		holder.checkmark.setVisibility(View.GONE);
            		view.setBackgroundColor(mBackgroundColor);
            	}
            }
			
			return view;
		}
		
		/**
		 * Returns this so it can be chained; it does not notify the view.
		 */
		public GridAdapter setListItems(List<Object> listItems) {
			mData = listItems;
			return this;
		}
	}
	
	/**
	 * Contextual action mode that is active while items are selected. mIsShowing is set in
	 * onCreateActionMode and cleared in onDestroyActionMode, and update() uses it to decide
	 * whether to open, close or relabel the mode.
	 */
	protected class MultiSelMenu implements ActionMode.Callback {
		protected ActionMode mActionMode;
		protected Menu mMenu;
		protected boolean mIsShowing;
		protected TextView mNumSelectedText;
		
		public MultiSelMenu() {
			
		}
		
		public void finish() {
			finish(false);
		}
		
		/**
		 * Ending the mode makes the framework call onDestroyActionMode, which resets the fields;
		 * does nothing when no mode is active.
		 */
		public void finish(boolean backPressed) {
			if (mActionMode != null)
				mActionMode.finish();
		}
		
		@Override
		public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				// removeSelected already refreshes the grid and layout; finishing afterwards
				// closes the mode, because nothing is selected any more.
				case R.id.menu_remove:
					removeSelected();
					finish();
					break;
				// Select all and invert keep the mode open, and both call update() themselves to
				// refresh or close it.
				case R.id.menu_do_select_all:
					selectAll();
					break;
				case R.id.menu_do_select_inverse:
					selectInverse();
					break;
			}
			// Reports every click as handled, including ids not matched above.
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			mIsShowing = true;
			mMenu = menu;
			
			getSupportMenuInflater().inflate(R.menu.zipper_main_select, menu);
			
			// This text view replaces the mode's title and shows the selection count.
			mNumSelectedText = new TextView(mContext);
			mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mNumSelectedText.setTextSize(18);
			
			mode.setCustomView(mNumSelectedText);
			setNumSelectedText();
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Unchecks the AppInfo entries in the view's list and redraws them, then drops the
			// mode references so the next update() starts a new mode.
			for (Object obj : mData)
				if (obj instanceof AppInfo)
					((AppInfo) obj).isChecked = false;
			mAdapter.notifyDataSetChanged();
			mNumSelectedText = null;
			mActionMode = null;
			mIsShowing = false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
		/** 
		 * Updates the text showing the number of selected items.
		 */
		public void setNumSelectedText() {
			// mNumSelectedText is null while no mode is active, so calls made then are ignored.
			if (mNumSelectedText != null) {
				int numSelected = getNumSelected();
				String text = mContext.getString(R.string.num_selected,
						numSelected);
				mNumSelectedText.setText(text);
			}
		}
		
		public void show() {
			// Tries both activity kinds and starts the mode on whichever is present; starting it
			// leads to onCreateActionMode.
			SherlockActivity activity = getSherlockActivity();
			if (activity != null)
				activity.startActionMode(this);
			SherlockFragmentActivity fragmentActivity = getSherlockFragmentActivity();
			if (fragmentActivity != null)
				fragmentActivity.startActionMode(this);
		}
		
		/**
		 * Example: the count goes from 0 to 1 while hidden, so the mode is shown. It goes from 1
		 * to 0 while showing, so the mode finishes. It goes from 2 to 3 while showing, so only the
		 * text changes.
		 */
		public void update() {
			if (getNumSelected() > 0 && !mIsShowing) {
				show();
			} else if (getNumSelected() == 0 && mIsShowing) {
				finish();
			} else if (mIsShowing) {
				setNumSelectedText();
			}
		}
	}
	/**
	 * Icons of the system items, parallel to SYSTEM_TITLE_IDS.
	 */
	private static final int[] SYSTEM_DRAWABLE_IDS = {
		R.drawable.ic_action_android_blue, R.drawable.ic_action_android_blue,
		R.drawable.ic_action_android_blue, R.drawable.ic_action_android_blue,
		R.drawable.ic_action_android_blue, R.drawable.ic_action_android_blue };
	
	/**
	 * Titles of the system items. The loop in showSystemItems runs over this array and indexes
	 * SYSTEM_DRAWABLE_IDS with the same i, so both must have the same length.
	 */
	private static final int[] SYSTEM_TITLE_IDS = {
		R.string.busybox, R.string.builddotprop,
		R.string.bootanimations, R.string.fonts,
		R.string.hosts, R.string.init_d };
	
	/**
	 * Icons of the data items, parallel to DATA_TITLE_IDS: eight entries each, paired by index in
	 * showAppDataItems.
	 */
	private static final int[] DATA_DRAWABLE_IDS = 
		{ R.drawable.ic_action_user_blue, R.drawable.ic_action_tiles_large_blue,
		  R.drawable.ic_action_bluetooth_blue, R.drawable.ic_action_clock_blue,
		  R.drawable.ic_action_bargraph_blue, R.drawable.ic_action_sms_blue,
		  R.drawable.ic_action_brush_blue, R.drawable.ic_action_wifi_blue };
	
	private static final int[] DATA_TITLE_IDS = 
		{ R.string.accounts, R.string.app_widgets, R.string.bluetooth_pairing,
		  R.string.country_language_and_timezone, R.string.data_usage, R.string.smsmessages,
		  R.string.wallpaper, R.string.wifi_settings };
	
	
	
	/**
	 * The items to pack, in insertion order. mAdapter shares this same list object, and createZip
	 * copies it before zipping.
	 */
	private List<Object> mData;
	
	/**
	 * Set by the cancel button of the progress dialog; onFailed reads it to choose its message and
	 * then clears it.
	 */
	private boolean mCancelled = false;
	private GridView mGridView;
	private GridAdapter mAdapter;
	private MultiSelMenu mMultiSelMenu;
	private MenuItem mMenuItemCreate;
	/**
	 * Becomes true the first time the list is non-empty; setLayout hides the greeting texts only
	 * before that.
	 */
	private boolean mHasDoneSomething;
	private RelativeLayout mTutorialLayout;
	/**
	 * The picker dialog currently open, kept so its listeners can dismiss it; each new picker
	 * replaces it.
	 */
	private Dialog mFilePicker;

	
	/**
	 * Built on first use; its entry order must match the cases in showAddZipItemDialog.
	 */
	private List<ListItem> mZipItems;

	public ZipMeView(Activity act) {
		// Uses the root view of the activity's content frame as the view to search for widgets.
		this(act, (ViewGroup) act.findViewById(android.R.id.content).getRootView());
	}
	
	public ZipMeView(Context context, ViewGroup rootView) {
		super(context, rootView);
		mData = new ArrayList<Object>();
		mGridView = (GridView) findViewById(R.id.gridview);
		mTutorialLayout = (RelativeLayout) findViewById(R.id.layout_tutorial);
		ImageView launcherIcon = (ImageView) mRootView.findViewById(R.id.launcher_icon);
		mAdapter = new GridAdapter(context);
		final Prefs prefs = new Prefs(context);
		
		// Tutorial visibility is stored as a preference that defaults to shown.
		displayTutorialText(prefs.getBoolean("show_ZIPme_tutorial", true));
		launcherIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddZipItemDialog();
			}
		});
		launcherIcon.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing the icon flips the stored flag, then re-reads it to apply the new
				// state.
				prefs.toggleBoolean("show_ZIPme_tutorial", true);
				displayTutorialText(prefs.getBoolean("show_ZIPme_tutorial", true));
				return true;
			}
		});
		
		// Hands mData itself to the adapter, so every change to mData followed by
		// notifyDataSetChanged redraws the grid.
		mAdapter.setListItems(mData);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mMultiSelMenu = new MultiSelMenu();
		
		// The light Roboto font is applied only when the system font file exists and is readable;
		// otherwise the default typeface stays.
		File freak = new File("/system/fonts/Roboto-Light.ttf");
		if(freak.exists() && freak.canRead()){
			Typeface f = Typeface.createFromFile(freak);
			((TextView)findViewById(R.id.hello)).setTypeface(f);
			((TextView)findViewById(R.id.tutorial)).setTypeface(f);
		}
		
		// Copies the bundled zip binary to the files directory and makes it executable
		new Thread() {
			public void run() {
				// Gives the background thread a Looper, which Android requires before a Handler
				// can be created on that thread; Looper.loop is never called here.
				Looper.prepare();
				File filesDir = mContext.getFilesDir();
				File dest = new File(filesDir, "zip");
				// Copies the binary only when it is missing or unreadable, then runs chmod on its
				// path through a root shell.
				if (!dest.exists() || !dest.canRead()) {
					Helpers.transferAsset(mContext, "zip");
					RootHelper.executeAsRoot(new String[] { "chmod 755 " + dest });
				}
			}
		}.start();
	}

	private void createZip(File destination) {
		// The zipper gets a new list holding the same items, so clearing mData on cancel or finish
		// does not empty the zipper's list.
		final UpdateZipper updateZipper = new UpdateZipper(mContext)
				.setDestination(destination);
		final List<Object> list = new ArrayList<Object>();
		for (Object o : mData) {
			list.add(o);
		}
		updateZipper.setItems(list);
		
		
		// Cancelling clears the list and screen at once and sets mCancelled before cancelling the
		// zipper, so a later onFailed shows the cancelled message instead of the failure one.
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
		.setTitle("Процесс запущен...")
		.setIndeterminateProgress(getString(R.string.please_wait))
		.setIndeterminateHorizontalProgress("")
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCancelled = true;
				mData.clear();
				mAdapter.notifyDataSetChanged();
				setLayout();
				AppMsg.makeText(getActivity(), "Отменяю...", AppMsg.STYLE_CONFIRM).show();
				updateZipper.cancel();
			}
		})
		.show();
		
		// Every callback edits the same dialog's builder, and each change needs rebuild() before
		// it is shown.
		updateZipper.create(new UpdateZipper.UpdateZipListener() {
			@Override
			public void onCreatingScript() {
				dialog.getBuilder().setIndeterminateProgress("Подготовка скрипта...");
				dialog.rebuild();
			}
			
			@Override
			public void onListingPermissions(String script) {
				dialog.getBuilder().setIndeterminateProgress(script);
				dialog.getBuilder().setIndeterminateHorizontalProgress("Пишу updater-script...");
				dialog.rebuild();
			}
			
			@Override
			public void onStart(File dest) {
				
			}
			
			@Override
			public void onZipping(int max) {
				// Switches to a determinate bar that runs from 0 to max; each onZipped advances it
				// one step with the file name, so max 5 means five onZipped calls fill it.
				dialog.getBuilder().setHorizontalProgress(max, 0, "Запаковка в zip...");
				dialog.rebuild();
			}
			
			@Override
			public void onFailed() {
				// When cancelled, the cancel handler has already cleared the list, so only the
				// message is shown; otherwise the list is cleared here. The flag is reset for the
				// next run either way.
				dialog.dismiss();
				if (mCancelled)
					AppMsg.makeText(getActivity(), "Отменено", AppMsg.STYLE_ALERT).show();
				else {
					AppMsg.makeText(getActivity(), "Не удалось", AppMsg.STYLE_ALERT).show();
					mData.clear();
					mAdapter.notifyDataSetChanged();
					setLayout();
				}
				mCancelled = false;
			}
			
			@Override
			public void onFinished(boolean success) {
				// Clears the list and shows the done message whatever the success argument is.
				mData.clear();
				mAdapter.notifyDataSetChanged();
				setLayout();
				dialog.dismiss();
				AppMsg.makeText(getActivity(), "ГОТОВО!!!", AppMsg.STYLE_INFO).show();
			}

			@Override
			public void onZipped(String file) {
				dialog.incrementProgress(file);
				
			}

			@Override
			public void onSigning() {
				dialog.getBuilder().setIndeterminateProgress("Уже Подписываю...");
				dialog.getBuilder().setIndeterminateHorizontalProgress("Немного Подождите...");
				dialog.rebuild();
			}
		});
	}

	/**
	 * The tutorial view's visibility acts as the marker: the four views change only when it
	 * differs from the wanted state.
	 */
	private void displayTutorialText(boolean show) {
		int visibility;
		if (show) 
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		View tutorial = findViewById(R.id.tutorial);
		if (tutorial.getVisibility() != visibility) {
			tutorial.setVisibility(visibility);
			findViewById(R.id.tutorial2).setVisibility(visibility);
			findViewById(R.id.hello).setVisibility(visibility);
			findViewById(R.id.version_text).setVisibility(visibility);
		}
	}

	/**
	 * Asks for a target directory and file name, defaulting to the external storage path plus a
	 * separator and update.zip, then starts createZip from the OK button.
	 */
	private void pickDestinationZip() {
		ViewGroup view = (ViewGroup) LayoutInflater.from(mContext)
				.inflate(R.layout.pick_destination, null);
		Button pickFolder = (Button) view
				.findViewById(R.id.pick_folder);
		final EditText editDir = (EditText) view.findViewById(R.id.et_location);
		final EditText editName = (EditText) view.findViewById(R.id.et_filename);

		editDir.setText(Helpers.EXTERNAL_STORAGE_PATH + File.separator);
		editName.setText("update.zip");

		pickFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a folder picker whose choice fills the directory field. It uses the same
				// getDialog mode, 1, as selectFolder.
				FileDialogs picker = new FileDialogs(mContext);
				picker.setPath(Helpers.EXTERNAL_STORAGE_PATH);
				picker.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {

					@Override
					public void OnFolderSelected(File folder) {
						editDir.setText(folder.getPath() + File.separator);
					}
				});
				picker.setOnFileListExitListener(new OnFileListExitListener() {

					@Override
					public void onFileListExit() {
						mFilePicker.dismiss();
					}
				});
				mFilePicker = picker.getDialog(1);
				mFilePicker.show();
			}
		});

		final EasyDialog pickDestinationDialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
		.setTitle("Подготовка запуска")
		.setView(view)
		.setNegativeButton(
				R.string.db_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				})
		.setPositiveButton(R.string.db_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With the warning preference on and two or more items, a warning dialog
						// comes first and zipping starts from its continue button; otherwise
						// zipping starts at once.
						dialog.dismiss();
						final Prefs prefs = new Prefs(mContext);
						if (prefs.getBoolean("show_zipme_beta_warning", true)
								&& mData.size() >= 2) {
							EasyDialog zipmeBetaDialog = new EasyDialog.Builder(
									mContext, EasyDialog.THEME_ICS)
									.setIcon(R.drawable.ic_action_info)
									.setTitle("Ожидаю...")
									.setMessage("")
									.setCheckBox(
											R.string.cb_never_show_again,
											true, null)
									.setNegativeButton(
											R.string.db_cancel,
											EasyDialog.DIALOG_DISMISS_LISTENER)
									.setPositiveButton(
											R.string.db_continue,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// The never-show-again box starts checked, so
													// continuing without touching it turns the warning
													// off for later runs.
													boolean showWarning = !((EasyDialog) dialog)
															.getCheckBox()
															.isChecked();
													prefs.setBoolean(
															"show_zipme_beta_warning",
															showWarning);
													String dir = editDir.getText().toString();
													String filename = editName.getText().toString();
													// The extension is added when absent, so "backup"
													// becomes "backup.zip". The check is case-sensitive,
													// so "a.ZIP" becomes "a.ZIP.zip".
													if (!filename.endsWith(".zip")) {
														filename += ".zip";
													}
													File destinatin = new File(
															dir, filename);
													createZip(destinatin);
												}
											}).create();

							TextView message = zipmeBetaDialog
									.getMessageText();
							Button positiveButton = zipmeBetaDialog
									.getPositiveButton();
							Button negativeButton = zipmeBetaDialog
									.getNegativeButton();

							// The HTML message colours part of the app name; the SPANNABLE buffer
							// type keeps the styled text editable as spans.
							message.setText(Html.fromHtml("<b>ZIP<font color='#0099CC'>me</font></b> в бета-версии.<br><br>Создание большого " +
										"ZIP-пакет занимает много времени. Во-первых, мы предлагаем " +
										"вам проверить его на одном приложении или файле.<br><br>" +
										"При восстановлении данных приложения, ОС Android может " +
										"удалить данные на недавно установленном приложении. Мы рассматриваем " +
										"обходной путь для этого."), TextView.BufferType.SPANNABLE);
							
							File freak = new File("/system/fonts/Roboto-Light.ttf");
							File freakBold = new File("/system/fonts/Roboto-Regular.ttf");
							// Both faces start as the default and are replaced only by readable
							// system font files.
							Typeface tLight = Typeface.DEFAULT;
							Typeface tBold = Typeface.DEFAULT;
							if (freak.exists() && freak.canRead())
								tLight = ThemeUtil.getTypeface(freak);
							if (freakBold.exists() && freakBold.canRead())
								tBold = ThemeUtil.getTypeface(freakBold);
							
							message.setTypeface(tLight);
							positiveButton.setTypeface(tLight);
							negativeButton.setTypeface(tBold);
							positiveButton.setTextColor(0xFF0099CC);
	
							// The colour filter on the title icon is applied only on API level 8
							// and above.
							if (Build.VERSION.SDK_INT >= 8) {
								zipmeBetaDialog.getTitleIcon()
										.setColorFilter(0xFF0099CC);
							}
							zipmeBetaDialog.show();
						} else {
							String dir = editDir.getText().toString();
							String filename = editName.getText().toString();
							if (!filename.endsWith(".zip")) {
								filename += ".zip";
							}
							File destinatin = new File(dir, filename);
							createZip(destinatin);
						}
					}
				}).show();
		pickDestinationDialog.getPositiveButton().setTextColor(0xFF0099CC);
		
		File freak = new File("/system/fonts/Roboto-Light.ttf");
		if(freak.exists() && freak.canRead()){
			Typeface f = ThemeUtil.getTypeface(freak);
			
			pickDestinationDialog.getNegativeButton().setTypeface(f);
			pickDestinationDialog.getPositiveButton().setTypeface(Typeface.DEFAULT_BOLD);
			editDir.setTypeface(f);
			editName.setTypeface(f);
		}
	}

	private void showAddZipItemDialog() {
		// Builds the five menu entries once, in the order the switch below expects: 0 apps, 1
		// data, 2 system, 3 file, 4 folder.
		if (mZipItems == null || mZipItems.isEmpty()) {
			mZipItems = new ArrayList<ListItem>();
			Resources resources = getResources();
	
			mZipItems.add(new ListItem(resources.getDrawable(R.drawable.ic_action_android),
					getString(R.string.menu_apps)));
			mZipItems.add(new ListItem(resources.getDrawable(R.drawable.ic_action_database),
					getString(R.string.menu_data)));
			mZipItems.add(new ListItem(resources.getDrawable(R.drawable.ic_action_gear),
					getString(R.string.menu_system)));
			mZipItems.add(new ListItem(resources.getDrawable(R.drawable.ic_action_folder_closed),
					getString(R.string.menu_file)));
			mZipItems.add(new ListItem(resources.getDrawable(R.drawable.ic_action_folder_open),
					getString(R.string.menu_folder)));
		}
		
		new EasyDialog.Builder(mContext)
		.setCanceledOnTouchOutside(true)
		.setItems(mZipItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case 0:
						openSelectAppsList();
						break;
					case 1:
						showAppDataItems();
						break;
					case 2:
						showSystemItems();
						break;
					case 3:
						selectFiles();
						break;
					case 4:
						selectFolder();
						break;
				} 
			}
		})
		.show();
	}
	
	/**
	 * Turns the ListItems into fresh unchecked AppDataItems and shows them in a dialog grid with
	 * its own adapter and transparent cells. Taps toggle items there, OK moves the checked ones
	 * into mData, and cancel discards them all.
	 */
	private void showItems(int titleResId, List<ListItem> listItems) {
		
		final List<Object> items = new ArrayList<Object>();
		for (ListItem listItem : listItems) {
			AppDataItem dataItem = new AppDataItem();
			dataItem.icon = listItem.icon;
			dataItem.name = listItem.label;
			// ListItem.data must hold an Integer here; showAppDataItems and showSystemItems set it
			// to the title resource id.
			dataItem.id = (Integer) listItem.data;
			dataItem.isChecked = false;
			items.add(dataItem);
		}

		final GridView grid = new GridView(mContext);
		final GridAdapter adapter = new GridAdapter(mContext);

		grid.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Spacing is 1 dp and columns are 80 dp wide; AUTO_FIT fits as many columns as the width
		// allows.
		grid.setHorizontalSpacing(ThemeUtil.dpToPx(1, mContext));
		grid.setVerticalSpacing(ThemeUtil.dpToPx(1, mContext));
		grid.setColumnWidth(ThemeUtil.dpToPx(80, mContext));
		grid.setNumColumns(GridView.AUTO_FIT);
		
		adapter.setListItems(items);
		adapter.mBackgroundColor =  Color.TRANSPARENT;
		grid.setAdapter(adapter);
		
		LinearLayout layout = new LinearLayout(mContext);
		grid.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setPadding(ThemeUtil.dpToPx(1, mContext),
				ThemeUtil.dpToPx(2, mContext), ThemeUtil.dpToPx(1,
						mContext), ThemeUtil.dpToPx(2, mContext));
		layout.addView(grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AppDataItem item = (AppDataItem) adapter.getItem(position);
				item.isChecked = !item.isChecked;
				adapter.notifyDataSetChanged();
			}
		});
		
		new EasyDialog.Builder(mContext)
		.setTitle(titleResId)
		.setView(layout)
		.setNegativeButton(
				R.string.db_cancel,
				EasyDialog.DIALOG_DISMISS_LISTENER)
		.setPositiveButton(R.string.db_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Object obj : items) {
							AppDataItem it = (AppDataItem) obj;
							// Unchecking before adding makes new items appear unselected in the
							// main grid, so the action mode is not opened by them.
							if (it.isChecked) {
								it.isChecked = false;
								mData.add(it);
							}
						}
						dialog.dismiss();
						mAdapter.notifyDataSetChanged();
						setLayout();
					}
				}).show();
		}
	
	/**
	 * Counts the selected entries of the three known types; entries of other types are never
	 * counted.
	 */
	public int getNumSelected() {
		int count = 0;
		for (Object o : mData) {
			if (o instanceof AppInfo) {
				if (((AppInfo) o).isChecked)
					count++;
			} else if (o instanceof FileInfo) {
				if (((FileInfo) o).isSelected())
					count++;
			} else if (o instanceof AppDataItem) {
				if ((((AppDataItem) o).isChecked))
					count++;
			}
		}
		return count;
	}

	/**
	 * Only request code 1 with RESULT_OK is handled. Each returned app is added unless an AppInfo
	 * with the same packageName is already listed. Because added apps join mData right away,
	 * repeats inside the result are skipped too: with com.a listed and a result of com.a, com.b,
	 * com.b, only one com.b is added. Other cases return false so the host can handle them.
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent result) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				List<AppInfo> appList = result
						.getParcelableArrayListExtra("selectedApps");
				for (AppInfo selectedApps : appList) {
					boolean addItem = true;
					for (Object obj : mData) {
						if ((obj instanceof AppInfo)
								&& (((AppInfo) obj).packageName
										.equals(selectedApps.packageName))) {
							addItem = false;
							break;
						}
					}
					if (addItem)
						mData.add(selectedApps);
				}
				mAdapter.notifyDataSetChanged();
				setLayout();
				return true;
			}
			break;

		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu ids 1 to 7 must match onOptionsItemSelected. Create starts enabled only if items
		// exist, and setLayout keeps it in step after that.
		mMenuItemCreate = menu.add(0, 1, 0, R.string.menu_create);
		mMenuItemCreate.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
				| MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMenuItemCreate.setEnabled(!mData.isEmpty());
		SubMenu subMenu = menu.addSubMenu(0, 2, 0, R.string.menu_add);
		subMenu.setIcon(R.drawable.ic_action_add);
		subMenu.add(0, 3, 0, getString(R.string.menu_apps))
				.setIcon(R.drawable.ic_action_android);
		subMenu.add(0, 4, 0, getString(R.string.menu_data))
				.setIcon(R.drawable.ic_action_database);
		subMenu.add(0, 5, 0, getString(R.string.menu_system))
				.setIcon(R.drawable.ic_action_gear);
		subMenu.add(0, 6, 0, getString(R.string.menu_file))
				.setIcon(R.drawable.ic_action_folder_closed);
		subMenu.add(0, 7, 0, getString(R.string.menu_folder))
				.setIcon(R.drawable.ic_action_folder_open);
		subMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT
						| MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Toggles the tapped item's selection, redraws it, then lets MultiSelMenu open, relabel or
		// close the action mode.
		Object item = mAdapter.getItem(position);
		if (item instanceof AppInfo) {
			AppInfo appInfo = (AppInfo) item;
			appInfo.isChecked = !appInfo.isChecked;
			mAdapter.notifyDataSetChanged();
		} else if (item instanceof FileInfo) {
			FileInfo f = (FileInfo) item;
			f.setSelected(!f.isSelected());
			mAdapter.notifyDataSetChanged();
		} else if (item instanceof AppDataItem) {
			AppDataItem f = (AppDataItem) item;
			f.isChecked = !f.isChecked;
			mAdapter.notifyDataSetChanged();
		}
		mMultiSelMenu.update();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			pickDestinationZip();
			return true;
		case 2:
			// Id 2 is the submenu root; returning false lets the menu open its entries.
			return false;
		case 3:
			openSelectAppsList();
			return true;
		case 4:
			showAppDataItems();
			return true;
		case 5:
			showSystemItems();
			return true;
		case 6:
			selectFiles();
			return true;
		case 7:
			selectFolder();
			return true;
		}
		return false;
	}

	public void openSelectAppsList() {
		Intent appList = new Intent(mContext, SelAppsActivity.class);
		// Request code 1 is the one onActivityResult checks for the selected apps.
		getActivity().startActivityForResult(appList, 1);
	}

	public void removeSelected() {
		// Removing through the iterator avoids the ConcurrentModificationException that removing
		// from mData inside a for-each loop would throw.
		Iterator<Object> it = mData.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof AppInfo) {
				if ((((AppInfo) obj).isChecked))
					it.remove();
			} else if (obj instanceof FileInfo) {
				if (((FileInfo) obj).isSelected())
					it.remove();
			} else if (obj instanceof AppDataItem) {
				if ((((AppDataItem) obj).isChecked))
					it.remove();
			}
		}
		mAdapter.notifyDataSetChanged();
		setLayout();
	}

	/**
	 * Marks every known item as selected, redraws, and lets update() open or relabel the action
	 * mode.
	 */
	public void selectAll() {
		for (Object obj : mData) {
			if (obj instanceof AppInfo)
				((AppInfo) obj).isChecked = true;
			else if (obj instanceof FileInfo)
				((FileInfo) obj).setSelected(true);
			else if (obj instanceof AppDataItem) 
				((AppDataItem) obj).isChecked = true;
		}
		mAdapter.notifyDataSetChanged();
		mMultiSelMenu.update();
	}

	public void selectFiles() {
		// Browses from the file system root. Each clicked file is appended and the picker closes;
		// the same file can be added more than once.
		FileDialogs picker = new FileDialogs(mContext);
		picker.setPath("/");
		picker.setOnFileClickListener(new OnFileClickListener() {

			@Override
			public void onFileClicked(View view, FileInfo fileInfo) {
				mData.add(fileInfo);
				mFilePicker.dismiss();
				mAdapter.notifyDataSetChanged();
				setLayout();
			}
		});

		picker.setOnFileListExitListener(new OnFileListExitListener() {

			@Override
			public void onFileListExit() {
				mFilePicker.dismiss();
			}
		});
		mFilePicker = picker.getDialog(0);
		mFilePicker.show();
	}

	public void selectFolder() {
		FileDialogs picker = new FileDialogs(mContext);
		picker.setPath("/");
		/*
		 * Adds the selected folder to the list.
		 */
		picker.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {

			@Override
			public void OnFolderSelected(File folder) {
				// Builds a FileInfo for the chosen folder; when that returns null nothing is added
				// and the picker stays open.
				FileLister lister = new FileLister(mContext);
				FileInfo folderInfo = lister.getFileInfo(folder
						.getAbsolutePath());
				if (folderInfo != null) {
					mData.add(folderInfo);
					mFilePicker.dismiss();
					mAdapter.notifyDataSetChanged();
					setLayout();
				}
			}
		});
		picker.setOnFileListExitListener(new OnFileListExitListener() {

			@Override
			public void onFileListExit() {
				mFilePicker.dismiss();
			}
		});
		mFilePicker = picker.getDialog(1);
		mFilePicker.show();
	}

	/**
	 * Flips the selection of every known item; if that leaves none selected, update() closes the
	 * action mode.
	 */
	public void selectInverse() {
		for (Object obj : mData) {
			if (obj instanceof AppInfo) {
				AppInfo app = (AppInfo) obj;
				app.isChecked = !app.isChecked;
			} else if (obj instanceof FileInfo) {
				FileInfo file = (FileInfo) obj;
				file.setSelected(!file.isSelected());
			} else if (obj instanceof AppDataItem) {
				AppDataItem item = (AppDataItem) obj;
				item.isChecked = !item.isChecked;
			}
		}
		mAdapter.notifyDataSetChanged();
		mMultiSelMenu.update();
	}

	/**
	 * Must run after each change to mData. An empty list shows the tutorial, hides the grid and
	 * disables Create. A non-empty list does the reverse and, only on its first time, hides the
	 * greeting texts.
	 */
	public void setLayout() {
		if (mData == null || mData.isEmpty()) {
			mTutorialLayout.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			if (mMenuItemCreate != null)
				mMenuItemCreate.setEnabled(false);
		} else {
			mTutorialLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			if (mMenuItemCreate != null)
				mMenuItemCreate.setEnabled(true);
			if (!mHasDoneSomething) {
				findViewById(R.id.tutorial).setVisibility(View.GONE);
				findViewById(R.id.tutorial2).setVisibility(View.GONE);
				findViewById(R.id.hello).setVisibility(View.GONE);
				findViewById(R.id.version_text).setVisibility(View.GONE);
			}
			mHasDoneSomething = true;
		}
	}
	
	
	void showAppDataItems() {
		// Offers only the data categories not yet in mData, matched by display name, so with
		// wallpaper already added the dialog lists the other seven.
		List<ListItem> list = new ArrayList<ListItem>();
		Resources resources = getResources();
		
		for (int i = 0; i < DATA_TITLE_IDS.length; i++) {
			Drawable d = resources.getDrawable(DATA_DRAWABLE_IDS[i]);
			String s = getString(DATA_TITLE_IDS[i]);
			boolean addItem = true;
			for (Object obj : mData) {
				if (obj instanceof AppDataItem) {
					if (s.equals(((AppDataItem) obj).name)) {
						addItem = false;
					}
				}
			}
			if (addItem) {
				ListItem li = new ListItem(d, s, false);
				li.data = DATA_TITLE_IDS[i];
				list.add(li);
			}
		}
		showItems(R.string.menu_data, list);
	}
	
	void showSystemItems() {
		// Offers only the system categories not yet in mData, matched by display name, the same
		// way showAppDataItems does for data categories.
		List<ListItem> list = new ArrayList<ListItem>();
		Resources resources = getResources();
		
		for (int i = 0; i < SYSTEM_TITLE_IDS.length; i++) {
			Drawable d = resources.getDrawable(SYSTEM_DRAWABLE_IDS[i]);
			String s = getString(SYSTEM_TITLE_IDS[i]);
			boolean addItem = true;
			for (Object obj : mData) {
				if (obj instanceof AppDataItem) {
					if (s.equals(((AppDataItem) obj).name)) {
						addItem = false;
					}
				}
			}
			if (addItem) {
				ListItem li = new ListItem(d, s, false);
				li.data = SYSTEM_TITLE_IDS[i];
				list.add(li);
			}
		}
		showItems(R.string.menu_system, list);
	}
}
