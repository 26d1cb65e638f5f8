/*
 * Keeps a static reference to the running Application and, on creation, forwards IOLog messages to
 * logcat under one tag.
 */
package com.rentalio.inspinia;

import android.app.Application;
import android.util.Log;

import com.utils.log.IOLog;

public class MaestroApp extends Application {
    /**
     * Assigned only in onCreate, so getInstance returns null until the application object exists;
     * BootReceiver and FirebaseMessageService call it for system services and preferences.
     */
    static MaestroApp instance;
    public static MaestroApp getInstance()
    {
        return instance;
    }
    static final String TAG = "INSPINIA";

    public int isShowedOverlayDialog = 0;
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // стартуем логи
        IOLog.addLogListener(new IOLog.IOLogEventHandler() {
            @Override
            public void onLogE(String message) {
                Log.e(TAG, message);
            }
            @Override
            public void onLog(String message) {
                Log.v(TAG, message);
            }

            @Override
            public void onLogSystemError(String tag, String e) {
                Log.e(TAG, e);
            }

            @Override
            public void onLogI(String message) {
                Log.i(TAG, message);
            }

            @Override
            public void onLogD(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onLogW(String message) {
                Log.w(TAG, message);
            }

            @Override
            public void onLogEvent(IOLog.LOG_TYPE type, String stackTrace, String logMessage) {
            }
        } );

    }
}
