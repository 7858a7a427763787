package com.valdaza.file.manager.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileList;

/**
 * A single fixed toolbar that uses the same items, labels and icons as FileListToolbar. Clicks go
 * to whichever FileList is current in RootBrowser.
 */
public class MainToolbar {
	private LinearLayout mToolbarLayout;
	private HorizontalScrollView mScroller;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private FileListToolbar.OnToolbarItemClickListener mOnToolbarItemClickListener;
	
	/**
	 * Creates a new instance of MainToolbar.
	 * 
	 * @param context
	 *            - the context to use.
	 * @param parentView
	 *            - the layout which holds the toolbar view.
	 */
	public MainToolbar(Context context, ViewGroup parentView) {
		this.mContext = context;
		// If the parent has no R.id.toolbar, the layout is null and setToolbarItems becomes a
		// no-op.
		this.mToolbarLayout = (LinearLayout) parentView.findViewById(R.id.toolbar);
		this.mScroller = (HorizontalScrollView) parentView.findViewById(R.id.hsv_toolbar);
		this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Sets the {@link FileListToolbar.OnToolbarItemClickListener}. that will get called when a
	 * toolbar item is clicked.
	 * 
	 * @param onToolbarItemClickListener
	 *            the callback that will run.
	 */
	public void setOnToolbarItemClickListener(FileListToolbar.OnToolbarItemClickListener onToolbarItemClickListener) {
		this.mOnToolbarItemClickListener = onToolbarItemClickListener;
	}
	
	/**
	 * Sets the items to show in the toolbar.
	 * 
	 * @param toolbarItems
	 *            - array of items to set in the toolbar.
	 */
	public void setToolbarItems(FileListToolbar.ToolbarItem[] toolbarItems) {
		if (mToolbarLayout != null) {
			mToolbarLayout.removeAllViews();
			for (FileListToolbar.ToolbarItem item : toolbarItems) {
				// The inflation and binding below mirror FileListToolbar.setToolbarItems, but no
				// items list is stored here.
				View view = mLayoutInflater.inflate(R.layout.fb_menu_item, mToolbarLayout, false);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView name = (TextView) view.findViewById(R.id.name);
				String text = mContext.getString(FileListToolbar.getStringId(item));
				icon.setImageResource(FileListToolbar.getDrawableId(item));
				name.setText(text);
				view.setTag(item);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSoundEffectsEnabled()) {
							v.playSoundEffect(SoundEffectConstants.CLICK);
						}
						if (mOnToolbarItemClickListener != null) {
							FileListToolbar.ToolbarItem item = (FileListToolbar.ToolbarItem) v.getTag();
							try {
								// The target FileList is looked up on every click rather than
								// captured, so the click follows the page currently shown.
								int currentItem = RootBrowser.getRootBrowser().getCurrentItem();
								FileList fileList = RootBrowser.sFileLists.get(currentItem);
								mOnToolbarItemClickListener.OnToolbarItemClick(fileList, v, item);
							} catch (Exception e) {
								// ignored
							}
						}
					}
				});
				mToolbarLayout.addView(view);
			}
			// The 100 ms delay lets the new buttons lay out before the scroller returns to the
			// left edge.
			mScroller.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScroller.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				}
			}, 100);
		}
	}
}
