/*
 * List view for one pager page. It shows the page's values with row numbers, starts at the shared
 * last position, and, while it is the pager's current page, records its first visible row in
 * SqliteTableViewer.sLastPosition.
 */
package com.valdaza.file.manager.sqlite;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valdaza.apps.views.BaseListView;

import java.util.Arrays;

public class TableListData extends BaseListView {

  private SqliteTableViewer mTableViewer;
  private int mPosition;

  public TableListData(Context context, ViewGroup listLayout, String[] values, int position) {
    super(context, listLayout);
    mPosition = position;
    // Requires a SqliteTableViewer to exist already, as it does when the fragment is built from
    // its pager.
    mTableViewer = SqliteTableViewer.getActivity();
    TableListAdapter adapter = new TableListAdapter(context, true);
    adapter.setListItems(Arrays.asList(values));
    mListView.setAdapter(adapter);
    setListPosition(SqliteTableViewer.sLastPosition);
    mListView.setOnScrollListener(mOnScrollListener);
  }

  private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

    @Override public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // Only the current page writes the shared position, so pages the pager keeps off screen
      // cannot overwrite it.
      if (mTableViewer.mPager.getCurrentItem() == mPosition)
        SqliteTableViewer.sLastPosition = firstVisibleItem;
    }

    @Override public void onScrollStateChanged(AbsListView listView, int state) {
    }
  };

  /**
   * Puts the given row at the list's top edge with zero offset; does nothing while mListView is
   * null.
   */
  public void setListPosition(int position) {
    if (mListView != null) {
      mListView.clearFocus();
      mListView.setSelectionFromTop(position, 0);
    }
  }
}
