// Stand-in for the Kochava attribution tracker (an ad service, not served): it only makes and
// keeps the device id that the app reads.
package com.kochava.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Tracker {
    private static String deviceId;

    public static void configure(Configuration configuration) {
        // The id is made once, at random, and kept on the device, so later launches report it again.
        SharedPreferences prefs = configuration.context.getSharedPreferences("kochava", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", deviceId).apply();
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static final class Configuration {
        private final Context context;
        private String appGuid;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }
}
