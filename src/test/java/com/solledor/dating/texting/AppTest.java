/*
 * Robolectric tests drive the app's start-up the way a launcher does. SplashActivity waits one
 * second, reports the push token, and hands an Intent to MainActivity, which shows the terms
 * dialog on first run and then loads a page whose query carries the device ids. The helpers are
 * chained: startSplash feeds launch, launch feeds launchAndAccept, and loadedUrl runs the held
 * background work before reading the WebView. Static state that outlives a test
 * (SplashActivity.pushToken, ANDROID_ID and the AsyncTask executor) is reset in setUp before each
 * test.
 */
package com.solledor.dating.texting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.onesignal.v1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** The app started as the launcher starts it: App, SplashActivity, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTask work queued here stays pending until runAll, so each test decides when the
     * advertising id lookup finishes.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // The static token would otherwise carry over from an earlier test and hide whether this
        // launch set it.
        SplashActivity.pushToken = null;
        // This value reappears as device_id in pageUrl, so the expected URLs depend on it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /**
     * The push client answers a registration after 500 ms, so the one-second idle also lets the
     * token arrive before the splash finishes. The first assertion shows that nothing starts
     * before that second has passed.
     */
    private Intent startSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, startSplash()).setup();
    }

    /** Lets the advertising id task end and returns the WebView's last loaded URL. */
    private String loadedUrl(MainActivity activity) {
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        // A null activity only drains the pending work; the referrer test uses that inside the
        // service call to order the two lookups.
        return activity == null ? null : shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private MainActivity launchAndAccept() {
        MainActivity activity = launch().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        return activity;
    }

    private String pageUrl(String pushToken, String referrer) {
        // gaid is always null here because no Play services exist in the test environment; ref is
        // whatever the caller passes, already URL-encoded.
        return "https://chat-service.example?utm_source=chatapp_aosapp&device_id=android-id-1&push-token="
                + pushToken + "&kd_id=" + App.kochavaDeviceId + "&ref=" + referrer + "&gaid=null";
    }

    // SplashActivity

    @Test
    public void firstInstallOpensMainActivityWithTermsOnceSubscribed() {
        Intent next = startSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The token the splash stores must be the one the push client currently reports as
        // subscribed.
        assertEquals(v1.f0().a().c(), SplashActivity.pushToken);

        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void laterLaunchOpensMainActivityAfterOneSecondWithoutTermsAndLoadsPage() {
        launchAndAccept();
        String token = SplashActivity.pushToken;

        // A new process: the push token and firstRun are kept only on the device.
        SplashActivity.pushToken = null;
        ShadowDialog.reset();
        ((App) app).onCreate();
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Drawing the splash moves the clock on, so the wait is measured from onCreate.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(created + 999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // A token already kept on the device starts no new registration, so no change is announced
        // and the static stays null. The page still carries the first launch's token.
        assertNull(SplashActivity.pushToken);
        assertEquals(pageUrl(token, null), loadedUrl(main));
    }

    // MainActivity

    @Test
    public void termsDialogHoldsUntilCancelWhichFinishesAndKeepsFirstRun() {
        MainActivity activity = launch().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        TextView text = terms.findViewById(R.id.tv_terms);
        assertTrue(text.getUrls().length > 0);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Neither back nor a touch outside may dismiss the terms; only the buttons close them.
        terms.onBackPressed();
        assertTrue(terms.isShowing());
        assertFalse(shadowOf(terms).isCancelableOnTouchOutside());

        terms.findViewById(R.id.btn_cancel).performClick();
        assertFalse(terms.isShowing());
        assertTrue(activity.isFinishing());
        // getBoolean defaults to true, so this holds both when firstRun is never written and when
        // it is written true; either way the next launch shows the terms again.
        assertTrue(app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptStoresFirstRunAndLoadsPageWithTheIds() {
        MainActivity activity = launchAndAccept();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean("firstRun", true));
        // No Play Store and no Play services here: ref and gaid read null.
        assertNotNull(App.kochavaDeviceId);
        assertEquals(pageUrl(SplashActivity.pushToken, null), loadedUrl(activity));
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertNotNull(shadowOf(webView).getWebChromeClient());
    }

    @Test
    public void installReferrerFromPlayStoreIsKeptAndConnectionEnded() {
        // The Play Store is faked as an installed package with a resolvable bind intent, so the
        // referrer client finds and binds this service.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = service.getPackageName();
        resolveInfo.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // Running the held tasks here means the advertising id task completes
                        // before the referrer is returned, matching the order on a device.
                        loadedUrl(null); // The advertising id is read first.
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=store&utm_medium=ad");
                        return details;
                    }
                });
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        MainActivity activity = launchAndAccept();
        shadowOf(getMainLooper()).idle();
        // Exactly one unbind shows that the connection is closed once the referrer has been read.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The referrer is URL-encoded before it goes into the query:
        // utm_source=store&utm_medium=ad becomes utm_source%3Dstore%26utm_medium%3Dad.
        assertEquals(pageUrl(SplashActivity.pushToken, "utm_source%3Dstore%26utm_medium%3Dad"), loadedUrl(activity));
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExit() {
        MainActivity activity = launchAndAccept();
        loadedUrl(activity);
        WebView webView = activity.findViewById(R.id.webview);
        // The user has followed a link and the page holds the focus.
        shadowOf(webView).setCanGoBack(true);
        // Gives the WebView focus directly, as a tap on the page would, since back goes through
        // the history only while the page holds focus.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        webView.clearFocus();
        activity.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissing the dialog is posted to the main looper, so the queue is idled before its
        // state is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsActivityAndPage() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        loadedUrl(activity);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance and zero reloads show that the orientation change neither recreates
        // the activity nor reloads the page.
        assertSame(activity, controller.get());
        assertEquals(0, shadowOf((WebView) activity.findViewById(R.id.webview)).getReloadInvocations());
    }
}
