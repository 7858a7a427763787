/*
 * Adapter for rows of strings, each shown beside a table icon. With drawPosition true the icon is
 * replaced by a drawn 72 by 52 bitmap carrying the row's 1-based number. setListItems must be
 * called before the list asks for a count or views, since mFiles starts null. Row views are reused
 * through a ViewHolder kept in each view's tag.
 */
package com.valdaza.file.manager.sqlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.R;

import java.util.List;

public class TableListAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  /**
   * Holds the caller's list by reference, so items the caller adds later, as TableList does, show
   * up here.
   */
  private List<String> mFiles;
  /**
   * One Paint for all rows; its colour, size and anti-aliasing are set again on each draw.
   */
  private Paint mPaint = new Paint();
  private boolean mDrawPos;
  private static final int TEXTURE_WIDTH = 72;
  private static final int TEXTURE_HEIGHT = 52;

  public TableListAdapter(Context context, boolean drawPosition) {
    mInflater = LayoutInflater.from(context);
    mDrawPos = drawPosition;
  }

  public TableListAdapter(Context context) {
    mInflater = LayoutInflater.from(context);
    mDrawPos = false;
  }

  @Override public int getCount() {
    return mFiles.size();
  }

  @Override public String getItem(int position) {
    return mFiles.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  public List<String> getListItems() {
    return mFiles;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.fb_list_item_db, null);
      viewHolder = new ViewHolder();
      viewHolder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
      viewHolder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
      convertView.setTag(viewHolder);
    } else viewHolder = (ViewHolder) convertView.getTag();
    // A position past the end of the list yields null instead of a bound row.
    if (position >= mFiles.size()) convertView = null;
    else viewHolder.setFile(position, mFiles.get(position));
    return convertView;
  }

  public void setListItems(List<String> list) {
    mFiles = list;
  }

  public class ViewHolder {
    private TextView mFileName;
    private ImageView mFileIcon;

    @SuppressWarnings("deprecation")
    private void setFile(int index, String file) {
      mFileName.setSingleLine(true);
      mFileName.setText(file);
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      // Margins are raw pixels: 15 left, 25 top, 20 right, 25 bottom.
      layoutParams.setMargins(15, 25, 20, 25);
      mFileIcon.setLayoutParams(layoutParams);
      mFileIcon.setImageResource(R.drawable.table);
      if (mDrawPos) {
        Bitmap texture = Bitmap.createBitmap(TEXTURE_WIDTH, TEXTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture);
        // A fresh bitmap is created on each bind and cleared to fully transparent before drawing.
        canvas.drawARGB(0, 0, 0, 0);
        mPaint.setColor(0x40808080);
        // Translucent grey box inset 2 px on each side, from (2,2) to (70,50).
        canvas.drawRect(2.0f, 2.0f, TEXTURE_WIDTH - 2, TEXTURE_HEIGHT - 2, mPaint);
        mPaint.setTextSize(32);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffffffff);
        // The baseline is at 52 - 10 = 42, so 32 px text fits inside the box; index 0 draws "1".
        canvas.drawText((index + 1) + "", 2, TEXTURE_HEIGHT - 10, mPaint);
        mFileIcon.setImageBitmap(texture);
      }
    }
  }
}
