/*
 * Configures the Kochava tracker with the app id from string resources when the process starts and
 * keeps its device id in the static kochavaDeviceId, which MainActivity.initIds reads later; then
 * makes a chain of calls on the object returned by v1.s1(this).
 */
package com.solledor.dating.texting;

import android.app.Application;

import com.kochava.base.Tracker;
import com.onesignal.v1;

public class App extends Application {

    public static String kochavaDeviceId;

    @Override
    public void onCreate() {
        super.onCreate();

        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid(getString(R.string.kochava_app_id)));
        // Application.onCreate runs before any activity is created, so this value is set by the
        // time MainActivity reads it.
        kochavaDeviceId = Tracker.getDeviceId();

        v1.p notifBuilder = v1.s1(this);
        notifBuilder.a(v1.b0.Notification);
        notifBuilder.c(true);
        notifBuilder.b();
    }
}
