/*
 * Builds a popup menu from its ActionItems each time show is called. Items added beforehand become
 * rows, in order, inside a scrolling vertical list, and the PopupWindow drops from the anchor.
 * Icon size, title size and the listener are read when rows are built or tapped, so set the sizes
 * before show. Tapping a row reports its position and action id, then dismisses the popup unless
 * the item is sticky. Each row view is stored back on its item.
 */
package com.valdaza.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu anchored to a view: one row per ActionItem, in the order they were added. It
 * shows below the anchor, or above it when there is no room, and a touch outside dismisses it.
 */
public class QuickAction3D {

	private static final int BACKGROUND_COLOR = 0xF0222222;

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	/**
	 * The popup from the latest show call; each show replaces it, and non-sticky row taps dismiss
	 * it.
	 */
	private PopupWindow mPopup;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Default title size in sp; the constructor sets icons to 32 dp square.
	 */
	private float mTextSize = 16f;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction3D source, int pos, int actionId);
	}

	public QuickAction3D(Context context) {
		mContext = context;
		mImageWidth = mImageHeight = ThemeUtil.dpToPx(32, context);
	}

	/**
	 * The size in pixels of every item's icon.
	 */
	public void setImageSize(float width, float height) {
		// Fractions are truncated, so 47.8 becomes 47 pixels.
		mImageWidth = (int) width;
		mImageHeight = (int) height;
	}

	/**
	 * The size of every item's title, in sp.
	 */
	public void setTextSize(float size) {
		mTextSize = size;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public ActionItem getActionItem(int index) {
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		// Rows are rebuilt on every show, so items added after one show appear the next time.
		for (int i = 0; i < mItems.size(); i++) {
			list.addView(createRow(i, mItems.get(i)));
		}
		ScrollView content = new ScrollView(mContext);
		content.addView(list);

		mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		mPopup.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
		mPopup.setOutsideTouchable(true);
		// showAsDropDown puts the popup above the anchor when there is no room below it
		mPopup.showAsDropDown(anchor);
	}

	private View createRow(final int position, final ActionItem item) {
		int padding = ThemeUtil.dpToPx(8, mContext);
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// The doubled end padding leaves extra room after the title.
		row.setPadding(padding, padding, padding * 2, padding);
		row.setClickable(true);

		ImageView icon = new ImageView(mContext);
		icon.setId(R.id.iv_icon);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageDrawable(item.getIcon());
		// An item without an icon collapses the icon slot, so its title starts at the row's
		// padding.
		icon.setVisibility(item.getIcon() != null ? View.VISIBLE : View.GONE);
		row.addView(icon, new LinearLayout.LayoutParams(mImageWidth, mImageHeight));

		TextView title = new TextView(mContext);
		title.setText(item.getTitle());
		title.setTextSize(mTextSize);
		// A colour of 0 means the item set none, so white is used.
		title.setTextColor(item.getTextColor() != 0 ? item.getTextColor() : ThemeUtil.COLOR_WHITE);
		title.setPadding(padding, 0, 0, 0);
		row.addView(title);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction3D.this, position, item.getActionId());
				}
				if (!item.isSticky()) {
					mPopup.dismiss();
				}
			}
		});
		// Lets callers reach the shown row, for example its R.id.iv_icon image.
		item.setView(row);
		return row;
	}
}
