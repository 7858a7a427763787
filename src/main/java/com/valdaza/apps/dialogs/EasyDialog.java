/*
 * Builds a whole dialog from one state object. Builder setters only record values, and create()
 * passes the Builder to the EasyDialog constructor, which builds every row once in createViews,
 * sets fonts, and calls applyState to fill texts and hide rows whose values are unset. The Builder
 * then stays the dialog's live state: progress and message methods change its fields and call
 * rebuild(), which runs applyState again on the main thread. The Handler overloads first post to
 * the given handler, so code on other threads can drive the dialog.
 */
package com.valdaza.apps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog put together by its Builder, top to bottom: title row (icon, title and subtitle, a
 * small spinner), message, spinner row, horizontal progress row, edit text, list, custom view,
 * check box and buttons. Parts that were not set stay hidden. The whole view tree is made by
 * create(), and no click dismisses the dialog: the listeners decide.
 */
public class EasyDialog extends Dialog {

	/**
	 * Theme values for the Builder. getStyle maps them to styles, and any other number passes
	 * through as a style resource id.
	 */
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_HOLO = 1;
	public static final int THEME_ICS = 2;

	public static final DialogInterface.OnClickListener DIALOG_DISMISS_LISTENER = ThemeUtil.DIALOG_DISMISS_LISTENER;

	/**
	 * Modes of the horizontal progress row: hidden, an endless bar, or a bar with a max, a
	 * progress value and a count.
	 */
	private static final int HORIZONTAL_NONE = 0;
	private static final int HORIZONTAL_INDETERMINATE = 1;
	private static final int HORIZONTAL_DETERMINATE = 2;

	private final Builder mBuilder;
	/**
	 * Bound to the main looper, so rebuild() can hand view updates to the UI thread from any
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private LinearLayout mTitleRow;
	private ImageView mTitleIcon;
	private TextView mTitleText;
	private TextView mSubtitleText;
	private ProgressBar mTitleProgress;
	private View mTitleDivider;
	private TextView mMessageText;
	private LinearLayout mSpinnerRow;
	private TextView mSpinnerText;
	private LinearLayout mHorizontalRow;
	private ProgressBar mHorizontalBar;
	private TextView mHorizontalText;
	private TextView mHorizontalCount;
	private EditText mEditText;
	private ListView mListView;
	private FrameLayout mCustomFrame;
	private CheckBox mCheckBox;
	private LinearLayout mButtonRow;
	private Button mNegativeButton;
	private Button mNeutralButton;
	private Button mPositiveButton;

	protected EasyDialog(Builder builder) {
		super(builder.mContext, getStyle(builder.mTheme));
		mBuilder = builder;
		// requestWindowFeature must come before setContentView, because the platform refuses
		// window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createViews());
		setCancelable(builder.mCancelable);
		// Null means the Builder never set this, so the platform's own default stays.
		if (builder.mCanceledOnTouchOutside != null) {
			setCanceledOnTouchOutside(builder.mCanceledOnTouchOutside);
		}
		setOnCancelListener(builder.mOnCancelListener);
		setOnKeyListener(builder.mOnKeyListener);
		// Fonts and state are applied after createViews, because both write to the views it makes.
		applyFonts();
		applyState();
	}

	/**
	 * 0 is the platform's dialog theme, 1 Holo, 2 the ICS style; any other value is a style id.
	 */
	private static int getStyle(int theme) {
		switch (theme) {
		case THEME_DEFAULT:
			// 0 makes Dialog use the context's default dialog theme.
			return 0;
		case THEME_HOLO:
			return android.R.style.Theme_Holo_Dialog_NoActionBar;
		case THEME_ICS:
			return R.style.Theme_Dialog_ICS;
		default:
			return theme;
		}
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	/**
	 * Shows the Builder's current state in the dialog's views; neither shows nor dismisses it.
	 */
	public void rebuild() {
		// View changes must run on the UI thread. runOnMain runs the change at once when already
		// there and posts it otherwise.
		runOnMain(new Runnable() {
			@Override
			public void run() {
				applyState();
			}
		});
	}

	public void rebuild(Handler handler) {
		// The posted runnable calls rebuild(), so a handler off the main thread leads to a second
		// post, this time to the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				rebuild();
			}
		});
	}

	public void dismiss(Handler handler) {
		// Dismisses when the handler runs the post, not at once.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	public void incrementProgress() {
		// Progress is clamped at the maximum: with max 10 and progress 10, further calls keep it
		// at 10. The mode is not changed, so the bar only shows progress if the row is already
		// determinate.
		mBuilder.mProgress = Math.min(mBuilder.mProgress + 1, mBuilder.mMax);
		rebuild();
	}

	/**
	 * Adds one to the horizontal bar and shows the text as its label.
	 */
	public void incrementProgress(String text) {
		// The label is set before incrementProgress, so its single rebuild shows both the label
		// and the new count.
		mBuilder.mHorizontalText = text;
		incrementProgress();
	}

	public void incrementProgress(Handler handler) {
		// Nothing changes until the handler runs the post, so increments happen in order with the
		// handler's other work.
		handler.post(new Runnable() {
			@Override
			public void run() {
				incrementProgress();
			}
		});
	}

	public void incrementProgress(Handler handler, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				incrementProgress(text);
			}
		});
	}

	/**
	 * Sets the horizontal bar's label.
	 */
	public void updateProgressMessage(String text) {
		mBuilder.mHorizontalText = text;
		rebuild();
	}

	/**
	 * Sets the spinner's label when the dialog has a spinner row, otherwise the message.
	 */
	public void setMessage(String message) {
		// Goes to the spinner label whenever setIndeterminateProgress was used, because that
		// setter never leaves the text null.
		if (mBuilder.mSpinnerText != null) {
			mBuilder.mSpinnerText = message;
		} else {
			mBuilder.mMessage = message;
		}
		rebuild();
	}

	public void updateProgress(int progress) {
		// Only the progress changes; the max, mode and count format stay as they were.
		mBuilder.mProgress = progress;
		rebuild();
	}

	/**
	 * Sets the bar's maximum and progress and makes it determinate.
	 */
	public void setProgress(int max, int progress) {
		mBuilder.mHorizontalMode = HORIZONTAL_DETERMINATE;
		// Switches the count back to plain numbers, shown as "progress / max", for example "3 /
		// 10".
		mBuilder.mCountAsFileSize = false;
		mBuilder.mMax = max;
		mBuilder.mProgress = progress;
		rebuild();
	}

	public void updateProgress(int max, int progress, String text) {
		// Unlike setProgress, this keeps the current mode and count format.
		mBuilder.mMax = max;
		mBuilder.mProgress = progress;
		mBuilder.mHorizontalText = text;
		rebuild();
	}

	/**
	 * A determinate bar whose count shows both values as file sizes, e.g. "1.2 MB/3.4 MB".
	 */
	public void updateProgressAsFileSize(int max, int progress) {
		// Both values are ints, so they cover byte counts only up to Integer.MAX_VALUE.
		mBuilder.mHorizontalMode = HORIZONTAL_DETERMINATE;
		mBuilder.mCountAsFileSize = true;
		mBuilder.mMax = max;
		mBuilder.mProgress = progress;
		rebuild();
	}

	public CheckBox getCheckBox() {
		return mCheckBox;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public TextView getMessageText() {
		return mMessageText;
	}

	public TextView getHorizontalProgressMessageText() {
		return mHorizontalText;
	}

	public ImageView getTitleIcon() {
		return mTitleIcon;
	}

	public Button getPositiveButton() {
		return mPositiveButton;
	}

	public Button getNegativeButton() {
		return mNegativeButton;
	}

	public ListItem getListItem(int position) {
		// Valid only for dialogs built with a ListItem list, since mItems is null otherwise. The
		// position must also be within that list.
		return mBuilder.mItems.get(position);
	}

	private void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mMainHandler.post(runnable);
		}
	}

	private View createViews() {
		final Context context = getContext();
		// The 8 dp padding unit; most rows use twice this at the sides.
		int padding = ThemeUtil.dpToPx(8, context);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		// Every row is built here whether it is used or not, and applyState hides the unused ones.
		// This lets a later rebuild() reveal a row, such as the horizontal bar after setProgress.
		mTitleRow = new LinearLayout(context);
		mTitleRow.setOrientation(LinearLayout.HORIZONTAL);
		mTitleRow.setGravity(Gravity.CENTER_VERTICAL);
		mTitleRow.setPadding(padding * 2, padding, padding * 2, padding);
		mTitleIcon = new ImageView(context);
		mTitleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int iconSize = ThemeUtil.dpToPx(32, context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = padding * 2;
		mTitleRow.addView(mTitleIcon, iconParams);
		LinearLayout titles = new LinearLayout(context);
		titles.setOrientation(LinearLayout.VERTICAL);
		mTitleText = new TextView(context);
		mTitleText.setTextSize(20f);
		mSubtitleText = new TextView(context);
		mSubtitleText.setTextSize(14f);
		titles.addView(mTitleText);
		titles.addView(mSubtitleText);
		// Width 0 with weight 1 lets the title block take whatever width the icon and the spinner
		// leave.
		mTitleRow.addView(titles, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// The small title spinner is always indeterminate; setTitleBarProgress only toggles
		// whether it is visible.
		mTitleProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mTitleProgress.setIndeterminate(true);
		mTitleRow.addView(mTitleProgress);
		root.addView(mTitleRow);
		mTitleDivider = new View(context);
		// Only THEME_DEFAULT gets the gray divider. Every other theme, style ids included, gets
		// the Holo colour.
		mTitleDivider.setBackgroundColor(mBuilder.mTheme == THEME_DEFAULT ? ThemeUtil.TITLE_DIVIDER_GRAY
				: ThemeUtil.TITLE_DIVIDER_HOLO);
		root.addView(mTitleDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ThemeUtil.dpToPx(2, context)));

		mMessageText = new TextView(context);
		mMessageText.setTextSize(16f);
		mMessageText.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		root.addView(mMessageText);

		mSpinnerRow = new LinearLayout(context);
		mSpinnerRow.setOrientation(LinearLayout.HORIZONTAL);
		mSpinnerRow.setGravity(Gravity.CENTER_VERTICAL);
		mSpinnerRow.setPadding(padding * 2, padding, padding * 2, padding);
		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		mSpinnerRow.addView(spinner);
		mSpinnerText = new TextView(context);
		mSpinnerText.setTextSize(16f);
		mSpinnerText.setPadding(padding * 2, 0, 0, 0);
		mSpinnerRow.addView(mSpinnerText);
		root.addView(mSpinnerRow);

		mHorizontalRow = new LinearLayout(context);
		mHorizontalRow.setOrientation(LinearLayout.VERTICAL);
		mHorizontalRow.setPadding(padding * 2, padding, padding * 2, padding);
		mHorizontalText = new TextView(context);
		mHorizontalText.setSingleLine(true);
		mHorizontalRow.addView(mHorizontalText);
		// The row stacks the label, the bar and a right-aligned count one under another.
		mHorizontalBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mHorizontalRow.addView(mHorizontalBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mHorizontalCount = new TextView(context);
		mHorizontalCount.setGravity(Gravity.RIGHT);
		mHorizontalRow.addView(mHorizontalCount, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(mHorizontalRow);

		mEditText = new EditText(context);
		mEditText.setSingleLine(true);
		// The watcher is added after setText, so the starting text does not fire it. Without
		// setEditText the field still exists but stays hidden.
		if (mBuilder.mEditText != null) {
			mEditText.setText(mBuilder.mEditText);
			mEditText.setHint(mBuilder.mEditHint);
			if (mBuilder.mTextWatcher != null) mEditText.addTextChangedListener(mBuilder.mTextWatcher);
		}
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editParams.setMargins(padding * 2, padding, padding * 2, padding);
		root.addView(mEditText, editParams);

		mListView = new ListView(context);
		setUpList(context);
		// The list and the custom frame both take weight 1, so they share any height the other
		// rows leave free.
		root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		mCustomFrame = new FrameLayout(context);
		if (mBuilder.mView != null) mCustomFrame.addView(mBuilder.mView);
		root.addView(mCustomFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		mCheckBox = new CheckBox(context);
		if (mBuilder.mCheckBoxText != null) {
			mCheckBox.setText(mBuilder.mCheckBoxText);
			// The checked state is set before the listener is attached, so the starting value does
			// not call it.
			mCheckBox.setChecked(mBuilder.mCheckBoxChecked);
			mCheckBox.setOnCheckedChangeListener(mBuilder.mCheckBoxListener);
		}
		LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		checkParams.setMargins(padding, 0, padding, 0);
		root.addView(mCheckBox, checkParams);

		mButtonRow = new LinearLayout(context);
		mButtonRow.setOrientation(LinearLayout.HORIZONTAL);
		// Buttons go left to right as negative, neutral, positive. Each has weight 1, so the
		// visible ones split the row evenly.
		mNegativeButton = createButton(context, mBuilder.mNegativeText, mBuilder.mNegativeListener,
				BUTTON_NEGATIVE);
		mNeutralButton = createButton(context, mBuilder.mNeutralText, mBuilder.mNeutralListener,
				BUTTON_NEUTRAL);
		mPositiveButton = createButton(context, mBuilder.mPositiveText, mBuilder.mPositiveListener,
				BUTTON_POSITIVE);
		root.addView(mButtonRow);
		return root;
	}

	private Button createButton(Context context, String text, final DialogInterface.OnClickListener listener,
			final int which) {
		Button button = new Button(context);
		button.setText(text);
		// A null text hides the button. A click only passes this dialog and BUTTON_NEGATIVE,
		// BUTTON_NEUTRAL or BUTTON_POSITIVE to the listener, and a null listener makes the button
		// do nothing.
		button.setVisibility(text != null ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(EasyDialog.this, which);
			}
		});
		mButtonRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}

	private void setUpList(Context context) {
		// There are three list modes, in order of priority: a ListItem list wins over choice
		// items, and choice items are single-choice when there is no checked-state array and
		// multi-choice otherwise. setMultiChoiceItems always makes that array, so after both
		// choice setters the multi mode wins, using whichever items array was set last.
		final Builder b = mBuilder;
		if (b.mItems != null) {
			mListView.setAdapter(new EasyDialogListAdapter(context, b.mItems, b.mTheme));
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (b.mItemsListener != null) b.mItemsListener.onClick(EasyDialog.this, position);
				}
			});
		} else if (b.mChoiceItems != null && b.mCheckedItems == null) {
			mListView.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_single_choice, b.mChoiceItems));
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// -1, the Builder's default, leaves no row checked.
			if (b.mCheckedItem >= 0) mListView.setItemChecked(b.mCheckedItem, true);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The choice is stored back in the Builder, so it can still be read after the
					// click.
					b.mCheckedItem = position;
					if (b.mSingleChoiceListener != null) b.mSingleChoiceListener.onClick(EasyDialog.this, position);
				}
			});
		} else if (b.mChoiceItems != null) {
			mListView.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_multiple_choice, b.mChoiceItems));
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for (int i = 0; b.mCheckedItems != null && i < b.mCheckedItems.length; i++) {
				mListView.setItemChecked(i, b.mCheckedItems[i]);
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// ListView toggles the row's check before calling this listener, so
					// isItemChecked gives the new state. It is written into the very array passed
					// to setMultiChoiceItems, since the Builder keeps that array rather than a
					// copy.
					boolean checked = mListView.isItemChecked(position);
					if (b.mCheckedItems != null && position < b.mCheckedItems.length) {
						b.mCheckedItems[position] = checked;
					}
					if (b.mMultiChoiceListener != null) {
						b.mMultiChoiceListener.onClick(EasyDialog.this, position, checked);
					}
				}
			});
		}
	}

	/**
	 * The title font covers the title and subtitle. The main font covers every other text view and
	 * the buttons, and also a ListItem list through its adapter.
	 */
	private void applyFonts() {
		Builder b = mBuilder;
		if (b.mTitleFontPath != null) {
			ThemeUtil.setTypeface(b.mTitleFontAssets, b.mTitleFontPath, mTitleText, mSubtitleText);
		}
		if (b.mMainFontPath != null) {
			ThemeUtil.setTypeface(b.mMainFontAssets, b.mMainFontPath, mMessageText, mSpinnerText,
					mHorizontalText, mHorizontalCount, mEditText, mCheckBox, mNegativeButton, mNeutralButton,
					mPositiveButton);
			// Only ListItem lists take the main font. Single and multi choice rows use the
			// platform layouts and keep the default font.
			if (mListView.getAdapter() instanceof EasyDialogListAdapter) {
				Typeface typeface = ThemeUtil.getTypeface(b.mMainFontAssets, b.mMainFontPath);
				((EasyDialogListAdapter) mListView.getAdapter()).setTypeface(typeface);
			}
		}
	}

	private void applyState() {
		Builder b = mBuilder;
		// The title row and its divider show when there is a title or an icon, so an icon alone
		// gives a row with no text.
		boolean hasTitle = b.mTitle != null || b.mIcon != null;
		mTitleRow.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		mTitleDivider.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		mTitleIcon.setImageDrawable(b.mIcon);
		mTitleIcon.setVisibility(b.mIcon != null ? View.VISIBLE : View.GONE);
		mTitleText.setText(b.mTitle);
		mSubtitleText.setText(b.mSubtitle);
		mSubtitleText.setVisibility(b.mSubtitle != null ? View.VISIBLE : View.GONE);
		mTitleProgress.setVisibility(b.mTitleBarProgress ? View.VISIBLE : View.GONE);

		mMessageText.setText(b.mMessage);
		mMessageText.setVisibility(b.mMessage != null ? View.VISIBLE : View.GONE);

		mSpinnerText.setText(b.mSpinnerText);
		mSpinnerRow.setVisibility(b.mSpinnerText != null ? View.VISIBLE : View.GONE);

		mHorizontalRow.setVisibility(b.mHorizontalMode != HORIZONTAL_NONE ? View.VISIBLE : View.GONE);
		mHorizontalText.setText(b.mHorizontalText);
		mHorizontalText.setVisibility(b.mHorizontalText != null ? View.VISIBLE : View.GONE);
		boolean determinate = b.mHorizontalMode == HORIZONTAL_DETERMINATE;
		mHorizontalBar.setIndeterminate(!determinate);
		mHorizontalCount.setVisibility(determinate ? View.VISIBLE : View.GONE);
		if (determinate) {
			// setMax comes first because setProgress clamps to the current max. Going from max 100
			// to max 200 with progress 150, the reverse order would leave the bar at 100.
			mHorizontalBar.setMax(b.mMax);
			mHorizontalBar.setProgress(b.mProgress);
			if (b.mCountAsFileSize) {
				mHorizontalCount.setText(String.format("%s/%s",
						Formatter.formatShortFileSize(getContext(), b.mProgress),
						Formatter.formatShortFileSize(getContext(), b.mMax)));
			} else {
				mHorizontalCount.setText(String.format("%d / %d", b.mProgress, b.mMax));
			}
		}

		mEditText.setVisibility(b.mEditText != null ? View.VISIBLE : View.GONE);
		// Only setUpList sets an adapter, so this tests whether any list mode was chosen.
		mListView.setVisibility(mListView.getAdapter() != null ? View.VISIBLE : View.GONE);
		mCustomFrame.setVisibility(b.mView != null ? View.VISIBLE : View.GONE);
		mCheckBox.setVisibility(b.mCheckBoxText != null ? View.VISIBLE : View.GONE);
		mButtonRow.setVisibility(b.mPositiveText != null || b.mNegativeText != null
				|| b.mNeutralText != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * A row of a dialog's list: icon, label and an optional coloured second line, with the
	 * caller's data.
	 */
	public static class ListItem {

		public Drawable icon;
		public String label;
		public String subLabel;
		public int subLabelColor;
		/**
		 * EasyDialog itself never reads this; it is carried for the caller.
		 */
		public Object data;
		public boolean checked;

		public ListItem() {
		}

		public ListItem(String label) {
			this.label = label;
		}

		public ListItem(Drawable icon, String label) {
			this.icon = icon;
			this.label = label;
		}

		public ListItem(Drawable icon, String label, String subLabel) {
			this(icon, label);
			this.subLabel = subLabel;
		}

		public ListItem(Drawable icon, String label, boolean checked) {
			this(icon, label);
			this.checked = checked;
		}
	}

	/**
	 * Holds what the dialog shows. The progress state stays here, so the dialog's progress
	 * methods and a later rebuild() agree.
	 */
	public static class Builder {

		private final Context mContext;
		private final int mTheme;
		private String mTitle;
		private String mSubtitle;
		private Drawable mIcon;
		private AssetManager mTitleFontAssets;
		private String mTitleFontPath;
		private AssetManager mMainFontAssets;
		private String mMainFontPath;
		private boolean mTitleBarProgress;
		private String mMessage;
		private View mView;
		private String mEditText;
		private String mEditHint;
		private TextWatcher mTextWatcher;
		private String mCheckBoxText;
		private boolean mCheckBoxChecked;
		private CompoundButton.OnCheckedChangeListener mCheckBoxListener;
		private List<ListItem> mItems;
		private DialogInterface.OnClickListener mItemsListener;
		private String[] mChoiceItems;
		/**
		 * -1 means no single-choice row is checked.
		 */
		private int mCheckedItem = -1;
		private DialogInterface.OnClickListener mSingleChoiceListener;
		private boolean[] mCheckedItems;
		private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;
		private String mSpinnerText;
		/**
		 * HORIZONTAL_NONE keeps the horizontal row hidden until a Builder setter or one of the
		 * dialog's progress methods changes the mode.
		 */
		private int mHorizontalMode = HORIZONTAL_NONE;
		private int mMax;
		private int mProgress;
		private String mHorizontalText;
		private boolean mCountAsFileSize;
		private String mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private String mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;
		private String mNeutralText;
		private DialogInterface.OnClickListener mNeutralListener;
		private boolean mCancelable = true;
		/**
		 * Boxed so that null can mean never set, and the constructor then skips
		 * setCanceledOnTouchOutside.
		 */
		private Boolean mCanceledOnTouchOutside;
		private DialogInterface.OnCancelListener mOnCancelListener;
		private DialogInterface.OnKeyListener mOnKeyListener;

		public Builder(Context context) {
			this(context, THEME_DEFAULT);
		}

		public Builder(Context context, int theme) {
			mContext = context;
			mTheme = theme;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getString(titleId));
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setSubtitle(int subtitleId) {
			// Only a resource id is taken, and the subtitle line stays hidden while this is null.
			mSubtitle = mContext.getString(subtitleId);
			return this;
		}

		public Builder setIcon(int iconId) {
			return setIcon(mContext.getResources().getDrawable(iconId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public Builder setTitleFont(AssetManager assets, String assetPath) {
			mTitleFontAssets = assets;
			mTitleFontPath = assetPath;
			return this;
		}

		public Builder setMainFont(AssetManager assets, String assetPath) {
			mMainFontAssets = assets;
			mMainFontPath = assetPath;
			return this;
		}

		public Builder setTitleBarProgress(boolean show) {
			mTitleBarProgress = show;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getString(messageId));
		}

		/**
		 * A null message hides the message view.
		 */
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setEditText(String text, TextWatcher watcher) {
			return setEditText(text, null, watcher);
		}

		public Builder setEditText(String text, String hint, TextWatcher watcher) {
			// A null text becomes "", which still shows the field. Only never calling this keeps
			// the field hidden.
			mEditText = text != null ? text : "";
			mEditHint = hint;
			mTextWatcher = watcher;
			return this;
		}

		public Builder setCheckBox(int textId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			return setCheckBox(mContext.getString(textId), checked, listener);
		}

		/**
		 * A null text means no check box.
		 */
		public Builder setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
			mCheckBoxText = text;
			mCheckBoxChecked = checked;
			mCheckBoxListener = listener;
			return this;
		}

		/**
		 * A tap on a row calls listener.onClick(dialog, position); a null listener shows the rows
		 * only.
		 */
		public Builder setItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			mItems = items;
			mItemsListener = listener;
			return this;
		}

		public Builder setItems(Drawable[] icons, String[] items, DialogInterface.OnClickListener listener) {
			List<ListItem> list = new ArrayList<ListItem>();
			// icons may be null or shorter than items: with three items and two icons, the third
			// row has no icon.
			for (int i = 0; i < items.length; i++) {
				list.add(new ListItem(icons != null && i < icons.length ? icons[i] : null, items[i]));
			}
			return setItems(list, listener);
		}

		public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
			mChoiceItems = items;
			mCheckedItem = checkedItem;
			mSingleChoiceListener = listener;
			return this;
		}

		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			mChoiceItems = items;
			// A null array becomes one of all false values, one per item, so items must not be
			// null here.
			mCheckedItems = checkedItems != null ? checkedItems : new boolean[items.length];
			mMultiChoiceListener = listener;
			return this;
		}

		public Builder setIndeterminateProgress(int textId) {
			return setIndeterminateProgress(mContext.getString(textId));
		}

		/**
		 * A spinner row with the text as its label.
		 */
		public Builder setIndeterminateProgress(String text) {
			// Null becomes "", because both the spinner row's visibility and the dialog's
			// setMessage test this field for null.
			mSpinnerText = text != null ? text : "";
			return this;
		}

		public Builder setIndeterminateHorizontalProgress(String text) {
			// Only the mode and the label change; max and progress are left as they were.
			mHorizontalMode = HORIZONTAL_INDETERMINATE;
			mHorizontalText = text;
			return this;
		}

		public Builder setHorizontalProgress(int max, int progress, String text) {
			mHorizontalMode = HORIZONTAL_DETERMINATE;
			mCountAsFileSize = false;
			mMax = max;
			mProgress = progress;
			mHorizontalText = text;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getString(textId), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getString(textId), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(mContext.getString(textId), listener);
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mNeutralText = text;
			mNeutralListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mCanceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mOnCancelListener = listener;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			mOnKeyListener = listener;
			return this;
		}

		/**
		 * Makes the dialog with all of its views, without showing it.
		 */
		public EasyDialog create() {
			// Each call makes a new dialog that keeps this Builder as its live state. Dialogs made
			// from one Builder therefore share progress, message and choice changes, which each
			// shows at its next rebuild.
			return new EasyDialog(this);
		}

		public EasyDialog show() {
			EasyDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
