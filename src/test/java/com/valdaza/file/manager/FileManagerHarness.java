/*
 * Test helper that runs RootBrowser under Robolectric and reaches into its views to act like a
 * user. start builds the activity on a folder and returns the first panel's FileList. The click,
 * long-click, toolbar, paste and dialog helpers then fire the same listeners a tap would. Work
 * started by those taps runs on background threads and posts back to the paused main looper, so
 * waitFor and settle interleave real sleeps with idling that looper. Condition factories such as
 * exists, holds, listed and shows build the Callables that waitFor polls.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.StandIns;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the file manager as a person would: starts RootBrowser on a folder, clicks rows, dialog
 * items and buttons, and waits for the worker threads the screens start.
 */
public class FileManagerHarness {

	/**
	 * Set by start. toolbar, paste and choosePopupRow read it, as do tests that check started
	 * activities, so these must run after start.
	 */
	public RootBrowser mBrowser;

	/** Starts RootBrowser with its BROWSE_TO action on the folder, offline, stand-ins on PATH. */
	public FileList start(String folder) throws Exception {
		StandIns.require();
		Context app = RuntimeEnvironment.getApplication();
		// Removing all networks makes the device appear offline to the activity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		Intent intent = new Intent(Constants.BROWSE_TO_ACTION).setClass(app, RootBrowser.class)
				.putExtra(Constants.KEY_BROWSE_TO_PATH, folder);
		// setup runs the activity through create, start, resume and visible before it is returned.
		mBrowser = Robolectric.buildActivity(RootBrowser.class, intent).setup().get();
		// The first registered FileList is the panel that the BROWSE_TO path is opened in.
		final FileList list = RootBrowser.sFileLists.get(0);
		final String path = folder;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The listing loads off the main thread, so this waits until the panel's path
				// matches the folder and at least one row is present.
				return path.equals(list.mPath) && !list.mAdapter.getListItems().isEmpty();
			}
		});
		return list;
	}

	/** Lets worker threads run and the main looper handle what they post, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 20000 ms deadline is wall-clock time measured across real sleeps, not the looper's
		// virtual clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the paused main looper by 20 ms of virtual time, running what workers have
			// posted and any delayed messages due by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			// The message uses the condition's toString, which shows overrides to print the
			// expected and the shown names.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + condition);
			// A real sleep gives worker threads time to make progress between checks.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs five rounds of a 20 ms real sleep and 50 ms of looper time, about 100 ms real and 250
	 * ms virtual. Tests use it when there is no condition to poll, such as before reading a toast
	 * or a dialog.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static Callable<Boolean> exists(final File file, final boolean exists) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return file.exists() == exists;
			}
		};
	}

	/** True once the file holds exactly this text. */
	public static Callable<Boolean> holds(final File file, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The file is read on every poll, so missing or partial content simply fails the
				// check until it matches.
				return file.exists() && text.equals(new String(java.nio.file.Files.readAllBytes(file.toPath())));
			}
		};
	}

	public static Callable<Boolean> listed(final FileList list, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return names(list).contains(name);
			}
		};
	}

	/** True once the list shows exactly these names. */
	public static Callable<Boolean> shows(final FileList list, final String... names) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Names are compared position by position, so the sort order and the parent entry
				// must match too.
				return names(list).equals(java.util.Arrays.asList(names));
			}

			public String toString() {
				return java.util.Arrays.asList(names) + ", shown: " + names(list);
			}
		};
	}

	public static List<String> names(FileList list) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter's items directly, so the result follows the adapter even before the
		// ListView redraws.
		for (FileInfo info : list.mAdapter.getListItems()) names.add(info.getFilename());
		return names;
	}

	private static int position(FileList list, String name) {
		int position = names(list).indexOf(name);
		// Fails the test and prints the current listing instead of clicking a wrong row.
		if (position < 0) fail(name + " is not listed in " + names(list));
		return position;
	}

	public static void click(FileList list, String name) {
		ListView view = (ListView) list.mRootView.findViewById(R.id.listview);
		int position = position(list, name);
		// The position is passed as both the position and the row id.
		view.performItemClick(view, position, position);
	}

	public static void longClick(FileList list, String name) {
		ListView view = (ListView) list.mRootView.findViewById(R.id.listview);
		int position = position(list, name);
		// The long-click listener is called directly rather than through a touch, with the
		// ListView passed as the clicked row view.
		AdapterView.OnItemLongClickListener listener = view.getOnItemLongClickListener();
		listener.onItemLongClick(view, view, position, position);
	}

	/** Clicks the item of RootBrowser's toolbar. */
	public void toolbar(FileListToolbar.ToolbarItem item) {
		ViewGroup toolbar = (ViewGroup) mBrowser.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Toolbar buttons are tagged with their ToolbarItem, and enum constants can be
			// compared by identity.
			if (toolbar.getChildAt(i).getTag() == item) {
				toolbar.getChildAt(i).performClick();
				return;
			}
		}
		fail("no toolbar item " + item);
	}

	/** Clicks row n of the popup shown last. */
	public void choosePopupRow(int n) {
		PopupWindow popup = shadowOf(mBrowser.getApplication()).getLatestPopupWindow();
		// The popup's content view wraps the rows in its first child; row n is the nth child of
		// that container.
		ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		rows.getChildAt(n).performClick();
	}

	/** Presses the positive button of RootBrowser's paste bar. */
	public void paste() {
		// the panels hold paste bars of their own; RootBrowser's is a child of its root layout
		ViewGroup root = (ViewGroup) ((ViewGroup) mBrowser.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getId() == R.id.btns) {
				root.getChildAt(i).findViewById(R.id.positive_button).performClick();
				return;
			}
		}
		fail("no paste bar");
	}

	public static EasyDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		// The cast fails if the latest dialog is some other Dialog type.
		return (EasyDialog) dialog;
	}

	/** Clicks the list row of the latest dialog whose label is the given text. */
	public static void chooseItem(String label) {
		EasyDialog dialog = latestDialog();
		// Takes the first ListView in the dialog's view tree, searched depth first.
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// EasyDialog list items are matched by their label, other items by their string form;
			// the first row whose text equals the label exactly is clicked.
			String text = item instanceof EasyDialog.ListItem ? ((EasyDialog.ListItem) item).label : String.valueOf(item);
			if (label.equals(text)) {
				list.performItemClick(list, i, i);
				return;
			}
		}
		fail("no item " + label);
	}

	/** Clicks the list row of the latest dialog at this position. */
	public static void chooseItemAt(int position) {
		ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(list, position, position);
	}

	public static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE, whether invisible or gone, is skipped together with all its
		// children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, so blank labels add nothing to the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The visible text view that shows this text. */
	public static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// The match ignores case, and the first view found depth first is returned.
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children, so a matching root is returned; the
		// result is null when nothing in the tree matches.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Registers an activity of another app for the action and type, as an installed app would. */
	public static ComponentName register(String action, String type, String scheme) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Every call uses the same component, so a second call adds another filter to the one
		// activity rather than a second app.
		ComponentName component = new ComponentName("com.example.other", "com.example.other.Handler");
		// addActivityIfNotPresent keeps repeat calls from registering the activity twice.
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents only match activities that declare the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		if (scheme != null) filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** The menu of the action mode that the window's action bar shows. */
	public static class ActionModeMenu {
		/**
		 * The activity whose window and action bar are read on each call.
		 */
		private final android.app.Activity mActivity;

		public ActionModeMenu(android.app.Activity activity) {
			mActivity = activity;
		}

		public List<String> texts() {
			// Idles the looper first, so a menu shown by a just-posted action mode is in the view
			// tree.
			shadowOf(Looper.getMainLooper()).idle();
			return FileManagerHarness.texts(mActivity.getWindow().getDecorView());
		}

		/** Taps the item of the action mode that the window's action bar shows. */
		public void click(int id) throws Exception {
			shadowOf(Looper.getMainLooper()).idle();
			Object bar = mActivity.getActionBar();
			// The current action mode is read by reflection from the private mActionMode field of
			// the action bar's class; getDeclaredField throws if that class has no such field.
			java.lang.reflect.Field field = bar.getClass().getDeclaredField("mActionMode");
			field.setAccessible(true);
			android.view.ActionMode mode = (android.view.ActionMode) field.get(bar);
			assertNotNull("no action mode", mode);
			// performIdentifierAction returns false when no item with this id handled the action,
			// which fails the test.
			if (!mode.getMenu().performIdentifierAction(id, 0)) fail("no item " + id);
			// Idles again, so work posted by the item runs before the caller checks its effects.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
