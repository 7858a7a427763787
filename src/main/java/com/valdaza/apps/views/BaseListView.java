package com.valdaza.apps.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.theme.BaseData;

/**
 * Wraps a layout that holds a list view, a grid view and an empty-list layout with a progress bar,
 * a center text and a small message, and switches their visibility. The empty-list layout is
 * shared by the progress and empty-message states, so only one of them shows at a time.
 */
public class BaseListView extends BaseData {

	public static enum ListStyle {
		ListView, GridView
	}
	
	protected ListStyle mListStyle;

	protected ListView mListView;
	protected GridView mGridView;
	protected LinearLayout mEmptyListLayout;
	protected ProgressBar mProgressBar;
	protected TextView mCenterText, mSmallMessage;

	/**
	 * Designed for views that need to show lists and progressbar
	 * 
	 * @param activity
	 *            - component
	 */
	public BaseListView(Activity activity) {
		// Looks views up from the root view of the activity's window, so the activity's content
		// must already be set before this is built.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	public BaseListView(Context context, ViewGroup layout) {
		super(context, layout);
		// Every view is looked up by id and cast with no null check; a layout missing any of these
		// ids leaves a null field, and most methods here then throw.
		mListView = (ListView) layout.findViewById(R.id.listview);
		mGridView = (GridView) layout.findViewById(R.id.gridview);
		mEmptyListLayout = (LinearLayout) layout
				.findViewById(R.id.empty_listview_layout);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.listview_progress);
		mCenterText = (TextView) layout.findViewById(R.id.listview_emptytext);
		mSmallMessage = (TextView) layout.findViewById(R.id.small_message);
		
		// Defaults to the list style but leaves both views at whatever visibility the layout gave
		// them; setListStyle is what actually hides the other view.
		mListStyle = ListStyle.ListView;
	}
	
	/**
	 * Get center text.
	 * 
	 * @return TextView
	 */
	public TextView getCenterText() {
		return mCenterText;
	}

	/**
	 * Get empty list layout.
	 * 
	 * @return LinearLayout
	 */
	public LinearLayout getEmptyListLayout() {
		return mEmptyListLayout;
	}
	
	/**
	 * Get grid view.
	 * 
	 * @return GridView
	 */
	public GridView getGridView() {
		return mGridView;
	}


	public ListStyle getListStyle() {
		return mListStyle;
	}

	/**
	 * Get ListView.
	 * 
	 * @return ListView
	 */
	public ListView getListView() {
		return mListView;
	}
	
	/**
	 * Get progress bar.
	 * 
	 * @return ProgressBar
	 */
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	/**
	 * Get small message TextView.
	 * 
	 * @return TextView
	 */
	public TextView getSmallMessage() {
		return mSmallMessage;
	}
	
	/**
	 * Hide center message.
	 */
	public void hideCenterMessage() {
		// Hides the progress and the empty-list layout, then brings back the list or grid for the
		// current style.
		showProgress(false);
		showList();
	}

	/**
	 * Hide empty layout.
	 */
	public void hideEmptyLayout() {
		// The visibility check keeps the disappear animation from replaying on a layout that is
		// already gone.
		if (isShowingEmptyLayout()) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.disappear));
			mEmptyListLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hide list or grid view depending on the list style.
	 */
	public void hideList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(false);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(false);
		}
	}

	/**
	 * Hide progress.
	 */
	public void hideProgress() {
		// The small message is hidden even when no progress is showing.
		setSmallMessage(false);
		if (isShowingProgress()) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.disappear));
			mEmptyListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide small message.
	 */
	public void hideSmallMessage() {
		// Unlike setSmallMessage(false), this sets GONE without first checking the current
		// visibility.
		mSmallMessage.setVisibility(View.GONE);
	}

	/**
	 * Check whether list view/grid view is visible.
	 * 
	 * @return true if list or grid view is shown
	 */
	public boolean isListVisible() {
		// Any style other than GridView is read from the list view.
		switch (mListStyle) {
		case GridView:
			return mGridView.getVisibility() == View.VISIBLE;
		default:
			return mListView.getVisibility() == View.VISIBLE;
		}
	}

	/**
	 * Check if showing empty layout.
	 * @return true if showing empty layout
	 */
	public boolean isShowingEmptyLayout() {
		return mEmptyListLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Check whether empty layout is visible (it is made visible when showing
	 * progress).
	 * 
	 * @return true if progress is showing.
	 */
	public boolean isShowingProgress() {
		// Reads the same flag as isShowingEmptyLayout, so it is also true while an empty message,
		// not a spinner, is shown.
		return mEmptyListLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Set center message's text and show it.
	 * 
	 * @param text
	 *            to set as center message
	 */
	public void setCenterMessage(String text) {
		mCenterText.setText(text);
		// Only the list view is hidden here, so in grid style the grid stays visible behind the
		// message.
		showListView(false);
		setSmallMessage(false);
		// Hides the spinner inside the shared layout so only the text shows.
		if (mProgressBar.getVisibility() != View.GONE)
			mProgressBar.setVisibility(View.GONE);
		if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.appear));
			mEmptyListLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set fast scroll enabled.
	 * 
	 * @param enabled
	 *            - true to use fastscroll
	 */
	public void setFastScrollEnabled(boolean enabled) {
		mListView.setFastScrollEnabled(enabled);
		mGridView.setFastScrollEnabled(enabled);
	}
	
	/**
	 * Set list style.
	 * 
	 * @param listStyle
	 *            - List style
	 */
	public void setListStyle(ListStyle listStyle) {
		mListStyle = listStyle;
		// Switches at once with no animation, unlike showList and hideList.
		switch (listStyle) {
		case ListView:
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			break;
		case GridView:
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Set number of columns for grid view.
	 * 
	 * @param numColumns
	 *            number of columns
	 */
	public void setNumColumns(int numColumns) {
		mGridView.setNumColumns(numColumns);
	}

	/**
	 * Set on item click listener for List and GridView.
	 * 
	 * @param listener
	 *            to set for list and grid views
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
		mGridView.setOnItemClickListener(listener);
	}
	
	/**
	 * Set on item long click listener for List and GridView.
	 * 
	 * @param listener
	 *            to set for list and grid views
	 */
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mListView.setOnItemLongClickListener(listener);
		mGridView.setOnItemLongClickListener(listener);
	}
	
	/**
	 * Set empty message.
	 * 
	 * @param textId
	 *            to set for center message
	 */
	public void setProgressText(int textId) {
		mCenterText.setText(textId);
	}

	/**
	 * Set empty message.
	 * 
	 * @param text
	 *            to set for center message
	 */
	public void setProgressText(String text) {
		mCenterText.setText(text);
	}

	/**
	 * Set list selector.
	 * 
	 * @param resId
	 *            of selector
	 */
	public void setSelector(int resId) {
		mListView.setSelector(resId);
		mGridView.setSelector(resId);
	}

	/**
	 * Set small message.
	 * 
	 * @param textId
	 *            to set for small message
	 */
	public void setSmallMessage(int textId) {
		// Made visible before the text is set; getString throws for an unknown resource id,
		// leaving an old text showing.
		setSmallMessage(true);
		mSmallMessage.setText(mContext.getString(textId));
	}

	/**
	 * Set small message.
	 * 
	 * @param text
	 *            to set for small message
	 */
	public void setSmallMessage(String text) {
		setSmallMessage(true);
		mSmallMessage.setText(text);
	}

	/**
	 * Show or hide small message.
	 * 
	 * @param show
	 */
	public void setSmallMessage(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		if (mSmallMessage.getVisibility() != visibility) {
			mSmallMessage.setVisibility(visibility);
		}
	}

	/**
	 * Set list/grid view adapter.
	 * 
	 * @param adapter
	 *            to use for list/grid view
	 */
	public void setUniversalAdapter(ListAdapter adapter) {
		// The same adapter backs both views, so either style shows the same data.
		mListView.setAdapter(adapter);
		mGridView.setAdapter(adapter);
	}

	/**
	 * Show empty list with given message.
	 * 
	 * @param textId
	 *            to display in empty list layout
	 */
	public void showEmptyList(int textId) {
		showEmptyList(true, textId);
	}

	/**
	 * Show empty list with given message.
	 * 
	 * @param text
	 *            to display in empty list layout
	 */
	public void showEmptyList(String text) {
		showEmptyList(true, text);
	}

	/**
	 * Show or hide empty list.
	 * 
	 * @param showList
	 *            true to show empty list, false to show list
	 * @param textId
	 *            to display when empty list is showing
	 */
	public void showEmptyList(boolean showList, int textId) {
		showEmptyList(showList, mContext.getString(textId));
	}

	/**
	 * Show or hide empty list.
	 * 
	 * @param showList
	 *            true to show empty list, false to show list
	 * @param text
	 *            to display when empty list is showing
	 */
	public void showEmptyList(boolean showList, String text) {
		if (showList) {
			mCenterText.setText(text);
			// As in setCenterMessage, only the list view is hidden, whatever the style.
			showListView(false);
			setSmallMessage(false);
			if (mProgressBar.getVisibility() != View.GONE)
				mProgressBar.setVisibility(View.GONE);
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding the empty list goes through hideProgress, which fades the shared layout out.
			showProgress(false);
			showList();
		}
	}
	
	/**
	 * Show or hide grid view.
	 */
	public void showGridView(boolean show) {
		if (show) {
			if (mGridView.getVisibility() != View.VISIBLE) {
				mGridView.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.appear));
				mGridView.setVisibility(View.VISIBLE);
			}
		} else if (mGridView.getVisibility() != View.GONE) {
			mGridView.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.disappear));
			mGridView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show list or grid view depending on the list style.
	 */
	public void showList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(true);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(true);
		}
	}
	
	/**
	 * Unlike showList(), this can hide too; a null style throws in neither, it just does nothing.
	 */
	public void showList(boolean show) {
		if (mListStyle == ListStyle.ListView) {
			showListView(show);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(show);
		}
	}
	
	/**
	 * Show or hide list view.
	 */
	public void showListView(boolean show) {
		if (show) {
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.appear));
				mListView.setVisibility(View.VISIBLE);
			}
		} else if (mListView.getVisibility() != View.GONE) {
			mListView.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.disappear));
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Show progress bar and loading message.
	 */
	public void showProgress() {
		showProgress(R.string.loading);
	}

	/**
	 * Show progress bar and message.
	 */
	public void showProgress(int textId) {
		showProgress(mContext.getString(textId));
	}

	/**
	 * Show progress bar and message.
	 */
	public void showProgress(String text) {
		mCenterText.setText(text);
		// The text is set before the layout appears so the old text never flashes in.
		showProgress(true);
	}

	/**
	 * Show progress bar.
	 * 
	 * @param show
	 */
	public void showProgress(boolean show) {
		if (show) {
			if (mProgressBar.getVisibility() != View.VISIBLE)
				mProgressBar.setVisibility(View.VISIBLE);
			// Fading in only from a hidden state keeps repeated calls from restarting the
			// animation.
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(
						mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else
			hideProgress();
	}
}
