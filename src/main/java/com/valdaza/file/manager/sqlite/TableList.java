/*
 * Lists the table names of a SQLite database and opens a SqliteTableViewer for the tapped one. The
 * constructor shows progress and starts a worker thread that reads the names through SqliteHelper.
 * The result is posted to the handler made in the constructor, which hides progress, shows a
 * failure message when no names came back, and binds the adapter and click listener.
 */
package com.valdaza.file.manager.sqlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valdaza.apps.root.SqliteHelper;
import com.valdaza.apps.views.BaseListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableList extends BaseListView {

  private Context mContext;
  private TableListAdapter mAdapter;
  private File mDatabase;
  private SqliteHelper mSqliteHelper;
  private List<String> mTables;
  private static Handler mHandler;

  public TableList(Activity activity, File database) {
    this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView(), database);
  }

  public TableList(Context context, ViewGroup listLayout, File database) {
    super(context, listLayout);
    mContext = context;
    // Posts run on the thread that called the constructor, which must be the main thread for the
    // view work in the posted runnable.
    mHandler = new Handler();
    mAdapter = new TableListAdapter(context);
    mDatabase = database;
    mSqliteHelper = new SqliteHelper(database);
    mTables = new ArrayList<String>();
    showProgress();
    mLoadTables.start();
  }

  private Thread mLoadTables = new Thread() {

    @Override public void run() {
      Looper.prepare();
      List<String> tables = mSqliteHelper.getTables();
      // A null result leaves mTables empty, which brings up the failure message below.
      if (tables != null) mTables.addAll(tables);
      mHandler.post(new Runnable() {

        @Override public void run() {
          hideProgress();
          showEmptyList(mTables.isEmpty(), "Failed loading the database");
          mAdapter.setListItems(mTables);
          mListView.setAdapter(mAdapter);
          // The listener is set only after loading, so a clicked position always indexes the
          // filled mTables.
          mListView.setOnItemClickListener(mOnTableClickListener);
        }
      });
    }
  };

  private AdapterView.OnItemClickListener mOnTableClickListener = new AdapterView.OnItemClickListener() {

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Intent intent = new Intent(mContext, SqliteTableViewer.class);
      // The File goes in as a Serializable extra; SqliteTableViewer reads it back with args.get
      // and casts it.
      intent.putExtra("database", mDatabase);
      intent.putExtra("table", mTables.get(position));
      mContext.startActivity(intent);
    }
  };
}
