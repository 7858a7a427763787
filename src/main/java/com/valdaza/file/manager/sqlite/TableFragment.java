/*
 * A single pager page. It holds a table name, its string values and its page index, and when its
 * view is created it builds a TableListData over the inflated layout and registers it in
 * SqliteTableViewer.sData under that name. The three fields are written to saved state and read
 * back in onCreate when the fragment is recreated.
 */
package com.valdaza.file.manager.sqlite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.R;

public class TableFragment extends Fragment {

  private static final String KEY_NAME = "TableFragment:NAME";
  private static final String KEY_VALUES = "TableFragment:VALUES";
  private static final String KEY_POSITION = "TableFragment:POSITION";

  private String[] mValues;
  private String mTableName;
  private int mPosition;

  /**
   * Fields are set directly rather than through arguments, so a recreated fragment gets them back
   * only through onSaveInstanceState.
   */
  public static TableFragment newInstance(String tableName, String[] values, int position) {
    TableFragment f = new TableFragment();
    f.mValues = values;
    f.mTableName = tableName;
    f.mPosition = position;
    return f;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores only when values were saved; a fresh fragment keeps what newInstance set.
    if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VALUES)) {
      mTableName = savedInstanceState.getString(KEY_NAME);
      mValues = savedInstanceState.getStringArray(KEY_VALUES);
      mPosition = savedInstanceState.getInt(KEY_POSITION);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
    TableListData test = new TableListData(getActivity(), root, mValues, mPosition);
    // Replaces any earlier entry for the same name, so sData points at the newest view of each
    // page.
    SqliteTableViewer.sData.put(mTableName, test);
    return root;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_NAME, mTableName);
    outState.putStringArray(KEY_VALUES, mValues);
    outState.putInt(KEY_POSITION, mPosition);
  }
}
