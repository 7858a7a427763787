package com.valdaza.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One item of a QuickAction3D popup: an icon and a title, with the id handed to the listener.
 */
public class ActionItem {

	/**
	 * Stays -1 until set; the listener receives this value as actionId.
	 */
	private int mActionId = -1;
	private String mTitle;
	private Drawable mIcon;
	private int mTextColor;
	private boolean mSticky;
	private View mView;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public void setActionId(int actionId) {
		mActionId = actionId;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	/**
	 * The title's colour; 0 keeps the popup's own.
	 */
	public void setTextColor(int color) {
		mTextColor = color;
	}

	/**
	 * A sticky item keeps the popup open when it is tapped.
	 */
	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}

	/**
	 * This item's row in the shown popup; its icon has the id R.id.iv_icon.
	 */
	public View getView() {
		return mView;
	}

	int getActionId() {
		return mActionId;
	}

	String getTitle() {
		return mTitle;
	}

	Drawable getIcon() {
		return mIcon;
	}

	int getTextColor() {
		return mTextColor;
	}

	boolean isSticky() {
		return mSticky;
	}

	/**
	 * Set by QuickAction3D when it builds the row, so getView is null until the popup has been
	 * shown.
	 */
	void setView(View view) {
		mView = view;
	}
}
