/*
 * Runs Google Drive delete, restore and upload jobs for lists of apps in a started service that
 * does not accept binding. Each start intent goes to handleCommand, which checks the Drive login,
 * counts the job in a static counter and passes the intent's parcelable list to a new
 * DriveMultiActionHelper. That helper's finish callback decrements the counter, and the service
 * stops itself once the count is back to zero or when a request brings no work.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.app.manager.cloud.gdrive.DriveMultiActionHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.gdrive.DriveHelper;

import java.util.ArrayList;

public class DriveBackupService extends Service {

    public static final String EXTRA_APPS = "APPS";
    public static final String EXTRA_CLOUD_APPS = "CLOUD_APPS";
    public static final String ACTION_DELETE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.DELETE_GDRIVE_APPS";
    public static final String ACTION_RESTORE_CLOUD_APPS = "com.valdaza.apps.app.manager.service.RESTORE_GDRIVE_APPS";
    public static final String ACTION_UPLOAD_APPS_TO_GDRIVE = "com.valdaza.apps.app.manager.service.UPLOAD_TO_GDRIVE";

    /**
     * Set in onCreate and used as the Context for the helpers and the login toast.
     */
    private static Service service;
    /**
     * Number of jobs started and not yet finished; it is reset to 0 in onCreate and onDestroy.
     */
    private static int sNumProcesses;
    private static final String TAG = "DriveBackupService";

    private DriveMultiActionHelper.OnFinishedListener mFinishedListener = new DriveMultiActionHelper.OnFinishedListener() {
        
        @Override
        public void onFinished() {
            // With two uploads running the count goes from 2 to 1 and the service keeps running;
            // the second callback brings it to 0 and stops it.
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
        // START_STICKY lets the system recreate the service after its process is killed and start
        // it with a null intent, which handleCommand treats as a request with no work.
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
            // A new helper is created for each command, so every job gets its own listener
            // registration.
            DriveMultiActionHelper driveHelper = new DriveMultiActionHelper(service);
            DriveHelper drive = new DriveHelper(service).init(false);
            if (drive != null && drive.isLoggedIn()) {
                if (action.equals(ACTION_DELETE_CLOUD_APPS)) {
                    // The count is raised before the job starts, so a quick finish callback cannot
                    // bring it below zero and stop a service that still has other jobs.
                    sNumProcesses++;
                    Bundle extras = intent.getExtras();
                    final ArrayList apps = extras.getParcelableArrayList(EXTRA_CLOUD_APPS);
                    driveHelper.setOnFinishedListener(mFinishedListener);
                    driveHelper.delete(apps);
                } else if (action.equals(ACTION_RESTORE_CLOUD_APPS)) {
                    sNumProcesses++;
                    Bundle extras = intent.getExtras();
                    final ArrayList apps = extras.getParcelableArrayList(EXTRA_CLOUD_APPS);
                    driveHelper.setOnFinishedListener(mFinishedListener);
                    driveHelper.restore(apps);
                } else if (action.equals(ACTION_UPLOAD_APPS_TO_GDRIVE)) {
                    sNumProcesses++;
                    Bundle extras = intent.getExtras();
                    final ArrayList<AppInfo> apps = extras.getParcelableArrayList(EXTRA_APPS);
                    driveHelper.setOnFinishedListener(mFinishedListener);
                    driveHelper.upload(apps);
                } else if (sNumProcesses <= 0) {
                    stopSelf();
                }
            } else {
                // When Drive is not logged in, the user gets a toast and nothing is counted.
                Toast.makeText(service, R.string.tst_login_first, Toast.LENGTH_LONG).show();
                if (sNumProcesses <= 0) {
                    stopSelf();
                }
            }
        }
    }

}
