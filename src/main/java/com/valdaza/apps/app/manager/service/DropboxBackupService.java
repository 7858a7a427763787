/*
 * Runs Dropbox delete, restore and upload jobs for lists of apps in a started service that does
 * not accept binding. The shared DropboxHelper is fetched once in onCreate and checked for login
 * on every action. Each accepted action raises a static job counter and passes the intent's
 * parcelable list to a new MultiAppDropboxHelper. That helper's finish callback lowers the counter
 * and stops the service at zero.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valdaza.apps.app.manager.cloud.dropbox.MultiAppDropboxHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dropbox.DropboxHelper;

import java.util.ArrayList;

public class DropboxBackupService extends Service {

    public static final String EXTRA_APPS = "APPS";
    public static final String EXTRA_CLOUD_APPS = "CLOUD_APPS";
    public static final String ACTION_DELETE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.DELETE_CLOUD_APPS";
    public static final String ACTION_RESTORE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.RESTORE_CLOUD_APPS";
    public static final String ACTION_UPLOAD_APPS_TO_DROPBOX = "com.valdaza.apps.app.manager.service.UPLOAD_TO_DROPBOX";

    private static Service service;
    /**
     * Obtained once in onCreate; it is only used here to test whether the user is logged in before
     * each job.
     */
    private static DropboxHelper sDropboxHelper;
    private static int sNumProcesses;
    private static final String TAG = "DropboxBackupService";
    
    private MultiAppDropboxHelper.OnFinishedListener mFinishedListener = new MultiAppDropboxHelper.OnFinishedListener() {
        
        @Override
        public void onFinished() {
            // Each finished job lowers the shared count; stopSelf runs only once every started job
            // has reported back.
            sNumProcesses--;
            if (sNumProcesses <= 0) {
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        service = this;
        sDropboxHelper = DropboxHelper.getInstance(service);
        sNumProcesses = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        sNumProcesses = 0;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // If the system kills and later recreates the service, the null intent it delivers lets an
        // idle service stop at once.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
        if (intent == null) {
            if (sNumProcesses <= 0) {
                stopSelf();
            }
        } else {
            String action = intent.getAction();
            Log.i(TAG, "Action: " + action);
            // The login test is part of each action's condition, so a known action while logged
            // out falls through to the last branch without showing any message.
            if (action.equals(ACTION_DELETE_CLOUD_APPS) && sDropboxHelper.isLoggedIn()) {
                // The count is raised before the job starts so that its finish callback always has
                // a matching increment.
                sNumProcesses++;
                Bundle extras = intent.getExtras();
                final ArrayList apps = extras.getParcelableArrayList(EXTRA_CLOUD_APPS);
                MultiAppDropboxHelper dbox = new MultiAppDropboxHelper(service);
                dbox.setOnFinishedListener(mFinishedListener);
                dbox.delete(apps);
            } else if (action.equals(ACTION_RESTORE_CLOUD_APPS) && sDropboxHelper.isLoggedIn()) {
                sNumProcesses++;
                Bundle extras = intent.getExtras();
                final ArrayList apps = extras.getParcelableArrayList(EXTRA_CLOUD_APPS);
                MultiAppDropboxHelper dbox = new MultiAppDropboxHelper(service);
                dbox.setOnFinishedListener(mFinishedListener);
                dbox.restore(apps);
            } else if (action.equals(ACTION_UPLOAD_APPS_TO_DROPBOX) && sDropboxHelper.isLoggedIn()) {
                sNumProcesses++;
                Bundle extras = intent.getExtras();
                final ArrayList<AppInfo> apps = extras.getParcelableArrayList(EXTRA_APPS);
                MultiAppDropboxHelper dbox = new MultiAppDropboxHelper(service);
                dbox.setOnFinishedListener(mFinishedListener);
                dbox.upload(apps);
            } else if (sNumProcesses <= 0) {
                stopSelf();
            }
        }
    }

}
