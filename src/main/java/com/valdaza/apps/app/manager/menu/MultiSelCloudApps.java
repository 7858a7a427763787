/*
 * Drives a contextual action bar for picking app backups stored in the cloud. show() starts an
 * action mode with this object as its callback. onCreateActionMode builds a selection submenu,
 * restore and delete buttons, and a count label. Each button press becomes a MultiSelectAction for
 * the registered listener. Set the listener before show(), because both item clicks and the
 * closing of the mode call it directly. setNumSelectedText changes the label only while the mode
 * is open.
 */
package com.valdaza.apps.app.manager.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.R;
import com.valdaza.apps.theme.BaseData;

public class MultiSelCloudApps implements ActionMode.Callback {
	
	/**
	 * Values passed to the listener. SelectNone is sent only when the action mode closes; the
	 * others match menu item ids 2 to 5.
	 */
	public enum MultiSelectAction { 
		SelectAll, 
		SelectInverse, 
		SelectNone, 
		DeleteCloudApps,
		RestoreCloudApps };
	public interface OnActionClickListener {
		public void onClick(MultiSelectAction action);
	}
	
	protected BaseData mBaseData;
    protected Menu mMenu;
    protected Context mContext;
    protected ActionMode mActionMode;
    protected TextView mNumSelectedText;
    /**
     * True when the BaseData has a support menu inflater, so callers can check canShow() before
     * calling show().
     */
    protected boolean mCanShow;
    /**
     * Set when onCreateActionMode runs and cleared in onDestroyActionMode.
     */
    protected boolean mIsShowing;
    
    private OnActionClickListener mOnActionClickListener;
    
    
    public MultiSelCloudApps(BaseData base) {
    	mCanShow = base.getSupportMenuInflater() != null;
    	mContext = base.getContext();
    	mBaseData = base;
    }
    
    public boolean canShow() {
    	return mCanShow;
    }
    
    /**
     * Ends the open action mode, if there is one, and the framework then calls
     * onDestroyActionMode.
     */
    public void finish() {
    	if (mActionMode != null) {
    		mActionMode.finish();
    	}
    }
    
    public boolean isShowing() {
    	return mIsShowing;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Ids come from onCreateActionMode: 2 is select all, 3 is inverse, 4 is restore and 5 is
        // delete. Id 1, the submenu itself, matches no case, and true is still returned so the
        // click counts as handled.
        switch (item.getItemId()) {
	        case 2:
	        	mOnActionClickListener.onClick(MultiSelectAction.SelectAll);
	        	break;
	        case 3:
	        	mOnActionClickListener.onClick(MultiSelectAction.SelectInverse);
	        	break;
	        case 4:
	        	mOnActionClickListener.onClick(MultiSelectAction.RestoreCloudApps);
	        	break;
	        case 5:
	        	mOnActionClickListener.onClick(MultiSelectAction.DeleteCloudApps);
	        	break;
        }
        return true;
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mIsShowing = true;
        
        // The submenu, id 1, holds the two selection items. Restore and delete go on the top-level
        // menu and always show on the bar with their text.
        SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.m_multi_select);
        sub.setIcon(R.drawable.ic_action_select_all);
        {
	        sub.add(0, 2, 0, R.string.m_select_all).setIcon(R.drawable.ic_action_select_all);
	        sub.add(0, 3, 0, R.string.m_select_inverse).setIcon(R.drawable.ic_action_select_inverse);
        }

        menu.add(0, 4, 0, R.string.btn_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 5, 0, R.string.db_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        // The count label is rebuilt each time the mode is created and becomes the mode's custom
        // view, which gives setNumSelectedText a view to write into.
        mNumSelectedText = new TextView(mContext);
        mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mNumSelectedText.setTextSize(18);
        
        mode.setCustomView(mNumSelectedText);
        mMenu = menu;
        return true;
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
    	// Whether the mode closes through finish() or through the user, the listener is told to
    	// clear the selection. The label and mode are then dropped, so later setNumSelectedText
    	// calls do nothing.
    	mOnActionClickListener.onClick(MultiSelectAction.SelectNone);
    	mNumSelectedText = null;
        mActionMode = null;
        mIsShowing = false;
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Formats the num_selected string with the count as its argument; for example, 3 puts 3 into
     * that format. It does nothing when no label exists.
     */
    public void setNumSelectedText(int numSelected) {
		if (mNumSelectedText != null) {
			String text = mContext.getString(R.string.num_selected, numSelected);
			mNumSelectedText.setText(text);
		}
    }
    
    public MultiSelCloudApps setOnActionClickListener(
    		OnActionClickListener listener) {
    	mOnActionClickListener = listener;
    	return this;
    }
    
    /**
     * Starts the action mode on whichever Sherlock activity type BaseData returns; if it returns
     * neither, nothing happens.
     */
    public void show() {
    	SherlockActivity act = mBaseData.getSherlockActivity();
    	if (act != null) {
    		act.startActionMode(this);
    	}
    	
    	SherlockFragmentActivity fragAct = mBaseData.getSherlockFragmentActivity();
    	if (fragAct != null) {
    		fragAct.startActionMode(this);
    	}
    }
}
