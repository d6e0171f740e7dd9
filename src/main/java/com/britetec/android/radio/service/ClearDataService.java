package com.britetec.android.radio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.britetec.android.radio.util.AppUtils;

/**
 * Service with no binding and no work on start; it only logs lifecycle callbacks, and only if
 * AppUtils.DEBUG was set when this instance was created.
 */
public class ClearDataService extends Service {

    private String tag = "FreeMusic";
    private boolean debugEnabled = AppUtils.DEBUG;

    public ClearDataService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugEnabled)
            Log.v(tag, "onCreate(): Service Started.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate this service
        // until something starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debugEnabled)
            Log.v(tag, "onBind: Service Started.");
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (debugEnabled)
            Log.v(tag, "onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
    }
}
