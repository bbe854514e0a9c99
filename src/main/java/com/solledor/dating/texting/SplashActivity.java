/*
 * Shows a splash layout and opens MainActivity in one of two ways: after a one-second delay when
 * v1.f0().a().b() is true at creation, or from onOSSubscriptionChanged when stateChanges.a().b()
 * is false and stateChanges.b().b() is true. The callback path first stores stateChanges.b().c()
 * in the static pushToken, which MainActivity.initIds prefers over its own lookup.
 */
package com.solledor.dating.texting;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.n1;
import com.onesignal.o1;
import com.onesignal.v1;

public class SplashActivity extends AppCompatActivity implements n1 {
    public static String pushToken;

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(SplashActivity.this);
        startActivity(intent, transitionActivityOptions.toBundle());
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        v1.B(this);
        if (v1.f0().a().b())
            new Handler().postDelayed(this::launchMainActivity, 1000);
    }

    public void onOSSubscriptionChanged(o1 stateChanges) {
        if (!stateChanges.a().b()) {
            if (stateChanges.b().b()) {
                pushToken = stateChanges.b().c();
                Intent intent = new Intent(this, MainActivity.class);
                ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(SplashActivity.this);
                startActivity(intent, transitionActivityOptions.toBundle());
                finish();
            }
        }
    }
}
