/*
 * Shows an app's info and actions in a dialog holding a three-page pager titled app info, actions
 * and advanced, opening on the actions page. The pager adapter creates an AppActionFragment for
 * each page. It passes the upper-cased page title that the fragment matches to choose its content,
 * the AppInfo read from the arguments, and a listener that dismisses this dialog when an action
 * runs. Each fragment reports its view back so the pager can map it to its position. The header
 * shows the app's icon, name and version.
 */
package com.valdaza.apps.app.manager.fragments;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.theme.ThemeUtil;
import com.viewpagerindicator.TitlePageIndicator;

public class AppActionsDialog extends DialogFragment {

	private JazzyViewPager mPager;
	private AppInfo mAppInfo;
	/**
	 * Passed to every page, so any handled action closes the whole dialog.
	 */
	private OnSendDismissListener mOnSendDismissListener = new OnSendDismissListener() {
		@Override
		public void sendDismiss() {
			dismiss();
		}
	};

	public static AppActionsDialog newInstance(AppInfo appInfo) {
		AppActionsDialog dialog = new AppActionsDialog();
		// The AppInfo is kept in the arguments as well, so a dialog recreated by the system has
		// it again.
		dialog.mAppInfo = appInfo;
		Bundle args = new Bundle();
		args.putParcelable("appinfo", appInfo);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the AppInfo back from the arguments on every create, so it is set both for a new
		// dialog and for a recreated one.
		mAppInfo = getArguments().getParcelable("appinfo");
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_JB);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_app_actions, container);
		mPager = (JazzyViewPager) view.findViewById(R.id.pager);
		TitlePageIndicator indicator = (TitlePageIndicator) view
				.findViewById(R.id.indicator);
		// The order of titles fixes the page positions: 0 info, 1 actions, 2 advanced. These
		// upper-cased strings are what AppActionFragment compares against.
		AppActionListAdapter adapter = new AppActionListAdapter(
				getChildFragmentManager(), new String[] {
						getString(R.string.title_app_info).toUpperCase(),
						getString(R.string.sm_title_actions).toUpperCase(),
						getString(R.string.sm_title_advanced).toUpperCase() });
		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
		mPager.setAdapter(adapter);
		mPager.setPageMargin(ThemeUtil.dpToPx(10.0F, getActivity()));
		indicator.setViewPager(mPager);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		// Starts on position 1, the actions page.
		indicator.setCurrentItem(1);
		// A limit of 2 keeps all three pages alive from any position, so pages are not rebuilt
		// while swiping.
		mPager.setOffscreenPageLimit(2);

		TextView mTitleText = (TextView) view.findViewById(R.id.title_text);
		TextView mSubtitleText = (TextView) view.findViewById(R.id.subtitle_text);
		ImageView mTitleIcon = (ImageView) view.findViewById(R.id.title_icon);

		PackageManager mPm = getActivity().getPackageManager();
		String mTitle = mAppInfo.getAppName(mPm);
		String mSubtitle = getString(R.string.subtitle_version,
				mAppInfo.getShortVersionName());

		mTitleIcon.setImageDrawable(mAppInfo.getAppIcon(getActivity()));
		mTitleText.setText(mTitle);
		// Titles longer than 25 characters, and subtitles of 45 or more below, are marked
		// selected.
		if (mTitleText.getText().toString().length() > 25)
			mTitleText.setSelected(true);
		mSubtitleText.setText(mSubtitle);
		mSubtitleText.setVisibility(View.VISIBLE);

		// Places the title at the top, between the icon and the progress view.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.title_icon);
		params.addRule(RelativeLayout.LEFT_OF, R.id.title_progress);
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;
		// Converts dp to px by densityDpi / 160; at 320 dpi the left margin is 12 × 2 = 24 px and
		// the top margin 8 × 2 = 16 px.
		params.leftMargin = (int) (12f * ((float) dpi / DisplayMetrics.DENSITY_DEFAULT));
		params.topMargin = (int) (8f * ((float) dpi / DisplayMetrics.DENSITY_DEFAULT));
		mTitleText.setLayoutParams(params);
		mSubtitleText.setText(mSubtitle);
		if (mSubtitle.length() >= 45)
			mSubtitleText.setSelected(true);
		return view;
	}

	protected class AppActionListAdapter extends FragmentPagerAdapter {
		private String[] mTitles;

		public AppActionListAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.mTitles = titles;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The listener captures mPager, so views reported by pages are registered on this
			// dialog's pager.
			AppActionFragment.OnCreateViewListener listener = new AppActionFragment.OnCreateViewListener() {
				@Override
				public void onCreated(View rootView, int position) {
					mPager.setObjectForPosition(rootView, position);
				}
			};
			// Builds a fresh fragment with the dialog's current mAppInfo; FragmentPagerAdapter
			// calls this only when no fragment exists yet for the position.
			return AppActionFragment.newInstance(listener,
					this.mTitles[position], position, mAppInfo,
					mOnSendDismissListener);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		/**
		 * Replaces the titles and refreshes the adapter; pages choose their content by matching
		 * these strings.
		 */
		public void setTitles(String[] titles) {
			mTitles = titles;
			notifyDataSetChanged();
		}
	}

	public static abstract interface OnSendDismissListener {
		public abstract void sendDismiss();
	}
}
