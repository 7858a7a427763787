/*
 * Builds one row per EasyDialog list item in code, without a layout file, and binds it from the
 * caller's list on each getView call. createRow makes the views once per row and keeps them in a
 * ViewHolder tag, so a recycled row skips the lookups. getView then sets every per-item property
 * again, because a recycled row still shows the previous item's icon, sub-label and colour. The
 * typeface and theme are the same for all rows.
 */
package com.valdaza.apps.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.theme.ThemeUtil;

import java.util.List;

/**
 * Rows of EasyDialog list items: icon (if any), label and sub-label (if any). The adapter shows the
 * caller's own list, so items the caller adds appear after notifyDataSetChanged().
 */
public class EasyDialogListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<EasyDialog.ListItem> mItems;
	private final int mTheme;
	/**
	 * Null means rows keep the TextViews' default typeface.
	 */
	private Typeface mTypeface;

	/**
	 * @param theme an EasyDialog theme code: THEME_HOLO gives light text for a dark list, other
	 *            codes keep the default text colours
	 */
	public EasyDialogListAdapter(Context context, List<EasyDialog.ListItem> items, int theme) {
		mContext = context;
		mItems = items;
		mTheme = theme;
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
		// Redraws the rows already on screen so they pick up the new typeface.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public EasyDialog.ListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createRow(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EasyDialog.ListItem item = getItem(position);
		holder.icon.setImageDrawable(item.icon);
		// GONE rather than INVISIBLE, so a missing icon also gives back its 36dp width and its
		// right margin.
		holder.icon.setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
		holder.label.setText(item.label);
		holder.subLabel.setText(item.subLabel);
		// A missing sub-label takes no height, so the row shrinks towards its 48dp minimum.
		holder.subLabel.setVisibility(item.subLabel != null ? View.VISIBLE : View.GONE);
		// A colour of 0 means none is set. The sub-label then takes the label's colours, which are
		// white under THEME_HOLO, instead of the colour the recycled row last had.
		if (item.subLabelColor != 0) {
			holder.subLabel.setTextColor(item.subLabelColor);
		} else {
			holder.subLabel.setTextColor(holder.label.getTextColors());
		}
		if (mTypeface != null) {
			holder.label.setTypeface(mTypeface);
			holder.subLabel.setTypeface(mTypeface);
		}
		return convertView;
	}

	private View createRow(ViewHolder holder) {
		int padding = ThemeUtil.dpToPx(8, mContext);
		int iconSize = ThemeUtil.dpToPx(36, mContext);
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(ThemeUtil.dpToPx(48, mContext));
		// With padding at 8dp this gives 16dp at the sides and 8dp above and below, converted to
		// pixels for the screen density.
		row.setPadding(padding * 2, padding, padding * 2, padding);

		holder.icon = new ImageView(mContext);
		holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = padding * 2;
		row.addView(holder.icon, iconParams);

		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		holder.label = new TextView(mContext);
		holder.label.setTextSize(18f);
		holder.subLabel = new TextView(mContext);
		holder.subLabel.setTextSize(14f);
		// Set only here when the row is built, since the label colour is the same for every row of
		// this adapter.
		if (mTheme == EasyDialog.THEME_HOLO) {
			holder.label.setTextColor(ThemeUtil.COLOR_WHITE);
		}
		texts.addView(holder.label);
		texts.addView(holder.subLabel);
		row.addView(texts);
		return row;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView label;
		TextView subLabel;
	}
}
