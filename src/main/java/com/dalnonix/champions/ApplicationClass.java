/*
 * Sets up OneSignal when the application process starts: verbose logcat logging and no on-screen
 * log alerts, then the context, then the app ID.
 */
package com.dalnonix.champions;

import android.app.Application;

import com.onesignal.OneSignal;

public class ApplicationClass extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(this);

        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
    }
}
