// Stand-in for the push client (OneSignal) under the names the app calls: the push service's
// servers can't be reached here, so a registration gets a random token, as the server's answer would.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class v1 {
    private static Context context;
    private static r1 subscription = new r1(false, null);
    private static List<n1> observers = new ArrayList<>();

    public enum b0 {
        Notification
    }

    public static p s1(Context context) {
        v1.context = context.getApplicationContext();
        return new p();
    }

    public static void B(n1 observer) {
        observers.add(observer);
    }

    public static q1 f0() {
        return new q1(subscription);
    }

    public static class p {
        private b0 inFocusDisplaying;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        public p a(b0 displayOption) {
            inFocusDisplaying = displayOption;
            return this;
        }

        public p c(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public void b() {
            // Starts from what the device keeps.
            observers = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
            String token = prefs.getString("push_token", null);
            subscription = new r1(token != null, token);
            if (token != null || unsubscribeWhenNotificationsAreDisabled
                    && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String newToken = UUID.randomUUID().toString();
                prefs.edit().putString("push_token", newToken).apply();
                r1 before = subscription;
                subscription = new r1(true, newToken);
                for (n1 observer : observers) {
                    observer.onOSSubscriptionChanged(new o1(before, subscription));
                }
            }, 500); // as the push service's answer would come
        }
    }
}
