/*
 * Shows a full-screen WebView whose URL carries device identifiers, behind a one-time terms
 * dialog. On first run, tracked by the "firstRun" preference, a dialog that cannot be dismissed
 * otherwise must be accepted; accepting records that and runs the same setup a later launch runs
 * at once, and cancelling closes the activity. Setup starts two asynchronous reads, the install
 * referrer connection and the advertising id task, while the Android id, Kochava id and push token
 * are read directly. Each read reports through onIdRead, and only the last of the two builds and
 * loads the URL. Back goes through WebView history first, then asks to confirm exit.
 */
package com.solledor.dating.texting;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.onesignal.v1;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private boolean isFirstRun;
    private SharedPreferences prefs;
    private WebSettings webSettings;
    private WebView webView;
    private String mainUrl;
    private String androidId;
    private String kochavaId;
    private String installReferrer;
    private String advertisingId;
    private InstallReferrerClient referrerClient;
    private String pushToken;
    private AlertDialog termsDialog;
    /**
     * Counts the asynchronous reads still outstanding; the advertising id task and the referrer
     * setup callback each call onIdRead, so it goes 2 to 1 to 0 and the page loads on the second
     * report, whichever finishes first.
     */
    private int idsPending = 2;

    private void initIds() {
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        kochavaId = App.kochavaDeviceId;

        // Prefer the token captured by SplashActivity's callback; when the splash launched without
        // setting it, fall back to the v1.f0().a().c() chain.
        pushToken = SplashActivity.pushToken;
        if (pushToken == null) {
            pushToken = v1.f0().a().c();
        }

        // The URL is loaded once this task and the referrer connection end, on the main thread after
        // the caller returns, so configureWebSettings and setWebClients run before loadUrl.
        new AdvertisingIdTask().execute();
    }

    /**
     * getAdvertisingIdInfo blocks and must not be called on the main thread, so it runs in
     * doInBackground and the result comes back in onPostExecute.
     */
    private class AdvertisingIdTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                Log.e(TAG, "getIdThread: adInfo= " + adInfo.getId());
            } catch (IOException e) {
                Log.e(TAG, "getIdThread: " + e.getLocalizedMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e(TAG, "getIdThread: " + e.getLocalizedMessage());
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                Log.e(TAG, "getIdThread: " + e.getLocalizedMessage());
            }

            // No advertising id could be read
            if (adInfo == null) {
                return null;
            }

            return adInfo.getId();
        }

        /**
         * Runs on the UI thread; a null adId from a failed read is still stored and still counts
         * as one finished read.
         */
        @Override
        protected void onPostExecute(String adId) {
            advertisingId = adId;
            onIdRead();
        }
    }

    private void onIdRead() {
        // The pre-decrement tests the new value, so with two reads the first call leaves 1 and
        // does nothing, and the second reaches 0 and loads.
        if (--idsPending == 0) {
            buildMainUrl();
            loadMainUrl();
        }
    }

    /**
     * Concatenation turns any id that could not be read into the text "null".
     */
    private void buildMainUrl() {
        // Only the referrer goes through Uri.encode, since its text can hold characters such as &
        // or = that would otherwise split into extra query parameters; the other values are
        // appended unencoded.
        mainUrl = "https://chat-service.example?utm_source=chatapp_aosapp" +
                "&device_id=" + androidId +
                "&push-token=" + pushToken +
                "&kd_id=" + kochavaId +
                "&ref=" + Uri.encode(installReferrer) +
                "&gaid=" + advertisingId;

        Log.d(TAG, "initMainUrl: " + mainUrl);
    }

    private void startReferrerConnection() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The result arrives in onInstallReferrerSetupFinished through this activity as listener,
        // which ends the connection and reports to onIdRead.
        referrerClient.startConnection(this);
    }

    private void showTermsDialog() {
        View v = View.inflate(this, R.layout.terms_dialog, null);
        TextView termsTextView = v.findViewById(R.id.tv_terms);
        Button acceptBtn = v.findViewById(R.id.btn_accept);
        Button cancelBtn = v.findViewById(R.id.btn_cancel);

        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        acceptBtn.setOnClickListener(this::onAcceptClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);

        termsDialog = new AlertDialog.Builder(this)
                .create();
        // The window background is made transparent so only the inflated layout's own background
        // shows around the terms.
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        termsDialog.setView(v);
        // With both outside touches and back disabled, the dialog closes only through the accept
        // or cancel buttons.
        termsDialog.setCanceledOnTouchOutside(false);
        termsDialog.setCancelable(false);
        WindowManager.LayoutParams lp = termsDialog.getWindow().getAttributes();
        termsDialog.getWindow().setAttributes(lp);

        termsDialog.show();
    }

    private void initWebView() {
        webView = findViewById(R.id.webview);
        webSettings = webView.getSettings();
    }

    private void onAcceptClicked(View v) {
        // apply writes asynchronously, but the in-memory preference is updated at once, so the
        // terms are not shown again on the next launch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstRun", false);
        editor.apply();

        startReferrerConnection();

        // initWebView must come before configureWebSettings and setWebClients, which use the
        // webView and webSettings fields it sets.
        initWebView();
        initIds();
        configureWebSettings();
        setWebClients();

        termsDialog.dismiss();
    }

    private void onCancelClicked(View v) {
        termsDialog.dismiss();
        finish();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Calls the inherited back handling directly, skipping this class's override and its
        // confirmation dialog.
        super.onBackPressed();
        dialog.dismiss();
    }

    private void loadMainUrl() {
        webView.loadUrl(mainUrl);
    }

    private void setWebClients() {
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void onBackPressed() {
        // webView is still null while the first-run terms dialog is pending, so the null check
        // sends back presses to the exit dialog then.
        if (webView != null && webView.isFocused() && webView.canGoBack()) {
            webView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit?");
            builder.setPositiveButton("YES", (dialog, which) -> onExitConfirmed(dialog, which));
            builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        // Defaults to true when the key is absent, as on a fresh install or after app data is
        // cleared.
        isFirstRun = prefs.getBoolean("firstRun", true);

        if (isFirstRun) {
            showTermsDialog();
        } else {
            startReferrerConnection();

            initWebView();
            initIds();
            configureWebSettings();
            setWebClients();
        }

    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Retries on the same client; the eventual setup callback still ends the connection and
        // reports to onIdRead.
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Failure codes only log, leaving installReferrer null, and still fall through to
        // endConnection and onIdRead so the page loads anyway.
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                try {
                    Log.v(TAG, "InstallReferrer conneceted");
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    installReferrer = response.getInstallReferrer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.w(TAG, "InstallReferrer not supported");
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.w(TAG, "Unable to connect to the service");
                break;
            default:
                Log.w(TAG, "responseCode not found.");
        }
        referrerClient.endConnection();
        onIdRead();
    }
}
