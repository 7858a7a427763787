/*
 * Screen listing a database's tables: it reads the database path as a String extra, titles the
 * action bar with the file name, and lets TableList fill its layout.
 */
package com.valdaza.file.manager.sqlite;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.R;

import java.io.File;

public class TableListActivity extends SherlockActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lv_main);
    final Bundle args = this.getIntent().getExtras();
    final File file = new File(args.getString("database"));
    this.getSupportActionBar().setTitle(file.getName());
    new TableList(this, file);
  }
}
