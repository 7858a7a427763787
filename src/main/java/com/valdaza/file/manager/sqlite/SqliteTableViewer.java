/*
 * Shows the rows loaded for one table of a SQLite database as swipeable pages with tabs. onCreate
 * calls load, which reads the database file and table name from the intent extras, sets the action
 * bar, shows a wait dialog and starts a worker thread. That thread fetches the table through
 * SqliteHelper and posts back to the main thread, where init builds the pager unless the activity
 * has been destroyed. Static fields hold the latest instance, the last scrolled row and each
 * page's list view by table name, so page fragments and lists can reach them.
 */
package com.valdaza.file.manager.sqlite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.SqliteHelper;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class SqliteTableViewer extends SherlockFragmentActivity {

  /**
   * First visible row of the list on the current page. TableListData writes it while scrolling,
   * onPageSelected applies it to the newly selected page, and load resets it to 0.
   */
  public static int sLastPosition;
  /**
   * Page list views keyed by table name, filled by TableFragment.onCreateView. A page whose view
   * has not been created yet has no entry, which onPageSelected checks for.
   */
  public static HashMap<String, TableListData> sData;
  private static SqliteTableViewer sActivity;
  protected TableAdapter mAdapter;
  protected ViewPager mPager;
  protected PageIndicator mIndicator;

  private List<HashMap<String, Object>> mTable;
  private SqliteHelper mSqliteHelper;
  private static Handler mHandler;
  private File mDatabase;
  private String mTableName;

  public static SqliteTableViewer getActivity() {
    return sActivity;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content view is set, so these come ahead of
    // load and init.
    requestWindowFeature((long) Window.FEATURE_PROGRESS);
    requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);
    load();
  }

  @Override protected void onDestroy() {
    // Read by the posted runnable, so a load that finishes after the activity is gone builds no
    // views and skips the dialog.
    mDestroyed = true;
    if (mPbarDialog != null) mPbarDialog.dismiss();
    super.onDestroy();
  }

  /**
   * Runs on the main thread only after mTable is loaded, because the adapter takes that list and
   * getCount reads its size at once.
   */
  private void init() {
    setContentView(R.layout.fb_simple_tabs);
    mAdapter = new TableAdapter(getSupportFragmentManager(), mTable);
    mPager = (ViewPager) findViewById(R.id.pager);
    mPager.setAdapter(mAdapter);
    mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
    mIndicator.setViewPager(mPager);
    mIndicator.setOnPageChangeListener(mPageListener);
  }

  private void load() {
    // The handler is created here on the main thread, so the worker's posts run there; sData and
    // sLastPosition are reset before any fragment can register.
    mHandler = new Handler();
    sData = new HashMap<String, TableListData>();
    sLastPosition = 0;
    sActivity = this;
    Bundle args = getIntent().getExtras();
    mDatabase = (File) args.get("database");
    mTableName = args.getString("table");
    setSupportProgressBarVisibility(true);
    getSupportActionBar().setTitle(mDatabase.getName());
    getSupportActionBar().setSubtitle(mTableName);
    mSqliteHelper = new SqliteHelper(mDatabase);
    mPbarDialog = new EasyDialog.Builder(this).setIndeterminateProgress(R.string.please_wait).show();
    // Started last, because run uses mSqliteHelper, mTableName and mPbarDialog, which are all
    // assigned above.
    mLoadTable.start();
  }

  private Thread mLoadTable = new Thread() {

    @Override public void run() {
      Looper.prepare();
      // Each returned map is read for a "name" String and a "values" String array by TableAdapter
      // and onPageSelected.
      mTable = mSqliteHelper.getTable(mTableName, 500);
      mHandler.post(new Runnable() {

        @Override public void run() {
          if (mDestroyed) return;
          init();
          setSupportProgressBarVisibility(false);
          mPbarDialog.dismiss();
          mAdapter.notifyDataSetChanged();
        }
      });
    }
  };

  private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

    @Override public void onPageScrollStateChanged(int arg0) {
    }

    @Override public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    // Keeps pages aligned: if page 0 was scrolled to row 40 and page 1 is selected, page 1's list
    // is moved to row 40 too, but only if its view already exists.
    @Override public void onPageSelected(int arg0) {
      String tableName = (String) mTable.get(arg0).get("name");
      if (sData.get(tableName) != null) sData.get(tableName).setListPosition(sLastPosition);
    }
  };

  private EasyDialog mPbarDialog;
  private boolean mDestroyed;

  /**
   * One page per map in the loaded list; a page position indexes that list directly, and the tab
   * label is the upper-cased "name".
   */
  class TableAdapter extends FragmentPagerAdapter {
    private List<HashMap<String, Object>> mTable;

    public TableAdapter(FragmentManager fm, List<HashMap<String, Object>> table) {
      super(fm);
      mTable = table;
    }

    @Override public int getCount() {
      return mTable.size();
    }


    @Override public Fragment getItem(int position) {
      return TableFragment.newInstance((String) mTable.get(position).get("name"),
          (String[]) mTable.get(position).get("values"), position);
    }

    @Override public CharSequence getPageTitle(int position) {
      return ((String) mTable.get(position).get("name")).toUpperCase();
    }
  }
}
