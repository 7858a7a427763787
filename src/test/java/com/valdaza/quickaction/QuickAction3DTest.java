/*
 * Shows a quick-action popup with one plain item and one sticky item, anchored to a bare view, and
 * checks what the click listener receives and when the window closes. A sticky item leaves the
 * popup open. An item built with the no-argument constructor reports action id -1, while the plain
 * item reports the id it was given.
 */
package com.valdaza.quickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaza.apps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickAction3DTest {

	@Test
	public void showsItsItemsAndReportsTheOneClicked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = new View(activity);
		activity.setContentView(anchor);
		// Queued main-looper work runs here so the content view is attached and laid out before
		// the popup is anchored to it.
		shadowOf(Looper.getMainLooper()).idle();

		// Each click is stored as {position, actionId} in arrival order, so the later asserts
		// check both the values and their sequence.
		final List<int[]> clicks = new ArrayList<int[]>();
		QuickAction3D popup = new QuickAction3D(activity);
		popup.addActionItem(new ActionItem(7, "Name", new ColorDrawable(0xff00ff00)));
		ActionItem sticky = new ActionItem();
		sticky.setTitle("Folders first");
		sticky.setSticky(true);
		popup.addActionItem(sticky);
		popup.setOnActionItemClickListener(new QuickAction3D.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction3D source, int pos, int actionId) {
				clicks.add(new int[] { pos, actionId });
			}
		});
		popup.show(anchor);

		// The window is read from the application shadow because the test holds no reference to
		// the popup's window.
		PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		// The item view is a group whose second child is the title text, and the cast fails if
		// that child order changes.
		assertEquals("Name", ((TextView) ((android.view.ViewGroup) popup.getActionItem(0).getView()).getChildAt(1))
				.getText().toString());
		assertTrue(popup.getActionItem(1).getView().findViewById(R.id.iv_icon) instanceof ImageView);

		// The sticky item is clicked first and the window stays showing. The plain item then
		// dismisses it. This yields (1, -1) followed by (0, 7).
		popup.getActionItem(1).getView().performClick();
		assertTrue(window.isShowing());
		popup.getActionItem(0).getView().performClick();
		assertFalse(window.isShowing());
		assertEquals(2, clicks.size());
		assertEquals(1, clicks.get(0)[0]);
		assertEquals(-1, clicks.get(0)[1]);
		assertEquals(0, clicks.get(1)[0]);
		assertEquals(7, clicks.get(1)[1]);
	}
}
