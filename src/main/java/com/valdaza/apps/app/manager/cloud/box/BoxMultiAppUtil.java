/*
 * Base holder for Box.com operations on several apps, keeping the helper, its context, a static
 * handler and a completion listener in protected fields for subclasses.
 */
package com.valdaza.apps.app.manager.cloud.box;

import android.content.Context;
import android.os.Handler;

import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.valdaza.apps.box.BoxHelper;

public class BoxMultiAppUtil {
	protected static final String TAG = "Box.com";
	protected static final Handler mHandler = new Handler();
	protected BoxHelper mBoxHelper;
	protected ProgressNotificationHelper mNotifHelper;
	protected Context mContext;
	protected OnFinishedListener mOnFinishedListener;
	
	public static interface OnFinishedListener {
		public void onFinished();
	}
	
	public BoxMultiAppUtil(BoxHelper helper) {
		mContext = helper.getContext();
		mBoxHelper = helper;
	}
	
	/**
	 * Returns this, so the listener can be set in the same expression that builds the object.
	 */
	public BoxMultiAppUtil setOnFinishedListener(OnFinishedListener listener) {
		mOnFinishedListener = listener;
		return this;
	}

}
