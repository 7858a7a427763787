/*
 * Shows the reboot options dialog as soon as it is created, and closes once the user cancels or
 * picks an option.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.os.Bundle;

import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.rebooter.RebootHelper.OnRebootOptionSelectedListener;

public class RebooterActivity extends Activity {

	private RebootHelper mRebooter;

	/**
	 * Both callbacks finish, so the activity ends whether the reboot succeeded or not.
	 */
	private OnRebootOptionSelectedListener mOnRebootOptionSelectedListener = new OnRebootOptionSelectedListener() {

		@Override
		public void OnCancelled() {
			finish();
		}

		@Override
		public void OnOptionSelected(final RebootOption rebootOption, final boolean success) {
			finish();
		}
	};

	@Override
	public void onCreate(final Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		mRebooter = new RebootHelper(this);
		mRebooter.setOnRebootOptionSelectedListener(mOnRebootOptionSelectedListener);
		mRebooter.showOptions();
	}
}
