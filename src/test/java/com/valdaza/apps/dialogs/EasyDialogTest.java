/*
 * Exercises EasyDialog and its list adapter in a plain Robolectric activity. Dialogs are built
 * with a title, message, list items, buttons, a checkbox, an edit text and two progress bars, and
 * the test checks what is visible and what listeners receive. recorder builds listeners that log
 * each click, as a name followed by the which value, together with the dialog they were given. The
 * assertions read those logs. visibleTexts and find walk the dialog's view tree, and visibleTexts
 * is also used on a single adapter row.
 */
package com.valdaza.apps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyDialogTest {

	private Activity mActivity;
	/**
	 * Clicks in the order they arrived, each as the listener's name joined to which, such as
	 * "item1" or "positive" plus BUTTON_POSITIVE.
	 */
	private final List<String> mClicks = new ArrayList<String>();
	/**
	 * The DialogInterface each click was given, kept so the test can check it is the dialog
	 * itself.
	 */
	private final List<DialogInterface> mDialogs = new ArrayList<DialogInterface>();

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private DialogInterface.OnClickListener recorder(final String name) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mClicks.add(name + which);
				mDialogs.add(dialog);
			}
		};
	}

	@Test
	public void showsItsPartsAndHandsItselfToListenersWithoutDismissing() {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		items.add(new EasyDialog.ListItem(null, "first", "its line"));
		EasyDialog.ListItem second = new EasyDialog.ListItem("second");
		second.data = "payload";
		items.add(second);
		EasyDialog dialog = new EasyDialog.Builder(mActivity, EasyDialog.THEME_HOLO)
				.setTitle("The title")
				.setMessage("The message")
				.setItems(items, recorder("item"))
				.setPositiveButton("Yes", recorder("positive"))
				.setNegativeButton("No", recorder("negative"))
				.show();
		// Idles the main looper so work the dialog posted while showing runs before its views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> texts = visibleTexts(dialog.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
				"The title", "The message", "first", "its line", "second", "Yes", "No")));

		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		// Clicks the second row, so the item listener records "item1"; its which is the row
		// position.
		list.performItemClick(list.getChildAt(1), 1, 1);
		dialog.getPositiveButton().performClick();
		dialog.getNegativeButton().performClick();
		assertEquals(Arrays.asList("item1", "positive" + DialogInterface.BUTTON_POSITIVE,
				"negative" + DialogInterface.BUTTON_NEGATIVE), mClicks);
		for (DialogInterface given : mDialogs) {
			assertSame(dialog, given);
		}
		// Still showing after all three clicks, so these listeners are called without the dialog
		// dismissing itself.
		assertTrue(dialog.isShowing());
		assertEquals("payload", dialog.getListItem(1).data);

		// Only the shared dismiss listener closes it.
		EasyDialog.DIALOG_DISMISS_LISTENER.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void controlsAndProgressShowWhatWasSetAlsoFromAWorkerThread() throws Exception {
		final EasyDialog dialog = new EasyDialog.Builder(mActivity)
				.setCheckBox("Never again", true, null)
				.setEditText("name.txt", "hint", null)
				.setIndeterminateProgress("Working")
				.setHorizontalProgress(10, 2, "a.txt")
				.create();
		assertTrue(dialog.getCheckBox().isChecked());
		assertEquals("Never again", dialog.getCheckBox().getText().toString());
		assertEquals("name.txt", dialog.getEditText().getText().toString());

		dialog.incrementProgress("b.txt");
		dialog.setMessage("Copying");
		// Changing the builder alone does not touch the views; rebuild applies it, so the bar
		// shows the builder's 5 of 10 rather than what incrementProgress left.
		dialog.getBuilder().setHorizontalProgress(10, 5, "c.txt");
		dialog.rebuild();
		// false picks the bar that is not indeterminate, since the dialog also holds the
		// indeterminate bar from setIndeterminateProgress.
		ProgressBar bar = find(dialog.getWindow().getDecorView(), ProgressBar.class, false);
		assertEquals(5, bar.getProgress());
		assertEquals("c.txt", dialog.getHorizontalProgressMessageText().getText().toString());
		// The count shows as progress, a spaced slash, then max.
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Copying", "5 / 10")));

		Thread worker = new Thread() {
			@Override
			public void run() {
				// Called off the main thread. Joining the worker and then idling the main looper
				// ensures anything it posted has run before the asserts.
				dialog.setProgress(20, 7);
				dialog.updateProgressMessage("from the worker");
			}
		};
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, bar.getProgress());
		assertEquals(20, bar.getMax());
		assertEquals("from the worker", dialog.getHorizontalProgressMessageText().getText().toString());
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("7 / 20"));
	}

	@Test
	public void listAdapterShowsTheCallersList() {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		EasyDialogListAdapter adapter = new EasyDialogListAdapter(mActivity, items, EasyDialog.THEME_HOLO);
		assertEquals(0, adapter.getCount());
		items.add(new EasyDialog.ListItem("Backup"));
		adapter.notifyDataSetChanged();
		// The item added after construction is counted, so the adapter reads the caller's own list
		// rather than a copy taken when it was built.
		assertEquals(1, adapter.getCount());
		assertSame(items.get(0), adapter.getItem(0));
		View row = adapter.getView(0, null, new ListView(mActivity));
		assertEquals(Arrays.asList("Backup"), visibleTexts(row));
	}

	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Views that are not VISIBLE, whether INVISIBLE or GONE, are skipped together with all
		// their children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out. Buttons are TextViews too, so their labels are collected.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}

	static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, null);
	}

	private static <T extends View> T find(View view, Class<T> type, Boolean indeterminate) {
		// With indeterminate null, any view of the type matches. Otherwise the view is cast to
		// ProgressBar, so the flag may only be given with ProgressBar types.
		if (type.isInstance(view) && (indeterminate == null
				|| ((ProgressBar) view).isIndeterminate() == indeterminate)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, indeterminate);
				// Returns the first match in depth-first order, parent before children, or null
				// when there is none.
				if (found != null) return found;
			}
		}
		return null;
	}
}
