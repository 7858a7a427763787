/*
 * Binds a list of CloudApp records to rows showing icon, label, version, date and size, with a
 * checkbox and a tappable icon area reported through two optional listeners. getView reuses
 * inflated rows via ViewHolder, refreshes every field and rebinds both listeners for the row's
 * current app. Icons load on a new thread per package the first time it is seen, recorded in
 * mIconLoadHistory shared by all rows. The result is posted back through mHandler and applied only
 * if that row is still bound to the same app. The setters return the adapter so calls can be
 * chained.
 */
package com.valdaza.apps.app.manager.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudAppListAdapter extends BaseAdapter {
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * loads this class; the icon threads use it to get back to that thread before touching views.
     */
    private static final Handler mHandler = new Handler();
    
    private OnCheckedCloudAppListener mOnCheckedCloudAppListener;
    private OnIconClickListener mOnIconClickListener;
    
    private List<CloudApp> mListItems = new ArrayList<CloudApp>();
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    private Typeface mRobotoRegular;
    private Typeface mRobotoLight;
    
    /**
     * Keyed by package name; true means an icon load for that package has been started, so later
     * binds skip starting a thread and use the app's icon field. Access is synchronized on the map
     * itself because icon threads write to it.
     */
    private HashMap<String, Boolean> mIconLoadHistory = new HashMap<String, Boolean>();
    
    public CloudAppListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        
        mRobotoRegular = ThemeUtil.getRobotoRegular(context);
        mRobotoLight = ThemeUtil.getRobotoLight(context);
    }
    
    @Override
    public int getCount() {
        return mListItems.size();
    }
    
    @Override
    public CloudApp getItem(int position) {
        return mListItems.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it depends on how CloudApp defines hashCode and is not
        // derived from the position.
        return getItem(position).hashCode();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder stored as the tag. Otherwise the tag's holder is reused,
        // and all fields below overwrite the previous app's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_item_cloud_app, null);
            holder = new ViewHolder();
            
            holder.mIconLayout = (RelativeLayout) convertView.findViewById(R.id.icon_placeholder);
            holder.mAppIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mAppName = (TextView) convertView.findViewById(R.id.app_name);
            holder.mAppVersion = (TextView) convertView.findViewById(R.id.app_version);
            holder.mAppDate = (TextView) convertView.findViewById(R.id.last_modified_date);
            holder.mAppSize = (TextView) convertView.findViewById(R.id.app_size);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final CloudApp cloudApp = getItem(position);
        
        holder.loadIcon(cloudApp);
        
        holder.mAppName.setText(cloudApp.label);
        holder.mAppVersion.setText(cloudApp.versionName);
        holder.mAppDate.setText(cloudApp.getDateStr());
        holder.mAppSize.setText(cloudApp.getSizeStr(mContext));
        
        holder.mAppName.setTypeface(mRobotoRegular);
        holder.mAppVersion.setTypeface(mRobotoLight);
        holder.mAppDate.setTypeface(mRobotoLight);
        holder.mAppSize.setTypeface(mRobotoLight);
        
        // A fresh listener is set on each bind so a click reports the app now shown in the row,
        // not one from an earlier bind of a recycled view.
        holder.mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnIconClickListener != null) {
                    mOnIconClickListener.onClick(view, cloudApp);
                }
            }
        });
        
        if (cloudApp.checked) {
            convertView.setBackgroundResource(R.drawable.list_checked);
        } else {
            // Color 0 is fully transparent, which clears the checked background a recycled row may
            // still carry.
            convertView.setBackgroundColor(0);
        }
        
        // The listener is replaced before setChecked runs, so any change event raised by
        // setChecked updates this row's app rather than the app the recycled row showed before.
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cloudApp.checked = isChecked;
                
                if (mOnCheckedCloudAppListener != null) {
                    mOnCheckedCloudAppListener.onChecked(cloudApp, isChecked);
                }
            }
        });
        
        holder.mCheckBox.setChecked(cloudApp.checked);
        
        return convertView;
    }
    
    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public CloudAppListAdapter setListItems(List<CloudApp> cloudApps) {
        this.mListItems = cloudApps;
        return this;
    }
    
    public CloudAppListAdapter setOnCheckedCloudAppListener(OnCheckedCloudAppListener listener) {
        mOnCheckedCloudAppListener = listener;
        return this;
    }
    
    public CloudAppListAdapter setOnIconClickListener(OnIconClickListener listener) {
        mOnIconClickListener = listener;
        return this;
    }
    
    public interface OnCheckedCloudAppListener {
        public void onChecked(CloudApp cloudApp, boolean isChecked);
    }
    
    public interface OnIconClickListener {
        public void onClick(View view, CloudApp cloudApp);
    }
    
    /**
     * mBoundApp records the app most recently bound to this row, so an icon finishing on a
     * background thread can tell whether the row has since been reused.
     */
    class ViewHolder {
        RelativeLayout mIconLayout;
        ImageView mAppIcon;
        TextView mAppName;
        TextView mAppVersion;
        TextView mAppDate;
        TextView mAppSize;
        CheckBox mCheckBox;
        CloudApp mBoundApp;
        
        void loadIcon(final CloudApp app) {
            mBoundApp = app;
            Object loadHistory;
            synchronized (mIconLoadHistory) {
                loadHistory = mIconLoadHistory.get(app.packageName);
            }
            
            // A missing entry or false starts a load: the default icon shows at once, and the
            // package is marked true from inside the new thread. Once that mark is set, a later
            // bind of the same package takes the else branch instead.
            if (loadHistory == null || !(Boolean)loadHistory) {
                mAppIcon.setImageResource(R.drawable.sym_def_app_icon);
                
                (new Thread() {
                    public void run() {
                        Looper.prepare();
                        
                        synchronized (mIconLoadHistory) {
                            mIconLoadHistory.put(app.packageName, true);
                        }
                        
                        // Box apps store the value returned by loadIconFromBox in app.icon; other
                        // services call app.loadIcon, and the posted task then reads app.icon.
                        if (app.cloudService == CloudApp.CloudService.Box)
                            app.icon = app.loadIconFromBox(mContext, mAppIcon);
                        else
                            app.loadIcon(mContext);
                        
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The holder may have been recycled for another app by now, so
                                // the icon is only set while the row still shows this app.
                                if (mBoundApp == app) {
                                    mAppIcon.setImageDrawable(app.icon);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // For a package already marked, app.icon is null while it has not been set yet, so
                // the default icon is shown in the meantime.
                if (app.icon != null) {
                    mAppIcon.setImageDrawable(app.icon);
                } else {
                    mAppIcon.setImageResource(R.drawable.sym_def_app_icon);
                }
            }
        }
    }
    
}
