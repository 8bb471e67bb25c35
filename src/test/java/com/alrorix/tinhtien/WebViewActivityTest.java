/*
 * Drives WebViewActivity under Robolectric, with a fresh document folder and the "AtposPrefs"
 * login preferences written before each activity is built. Each test then checks what the activity
 * did in response: which service and activities it started, which URL its WebView loaded, which
 * JavaScript it evaluated, and whether the PrinterSetupDialog fragment was added after a series of
 * taps. Results that arrive asynchronously are polled with TestEnv.waitFor, which advances the
 * main looper between checks, so those waits end within 10 s even when nothing happens.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Each test points the document store at its own temporary folder, so documents written by
        // one test are never seen by the next.
        TestEnv.useDocumentFolder(tmp.getRoot());
        // The activity reads its login state from this file; whether restaurantId is present
        // decides between the login redirect and loading the POS page.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The shadow records the last loaded URL, the last evaluated script and calls to goBack, since
     * no page really loads under Robolectric.
     */
    private static ShadowWebView web(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void withoutRestaurantGoesBackToLogin() {
        // No restaurantId was stored, so the activity finishes during setup and the next started
        // activity is LoginActivity.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsServiceAsksExemptionAndLoadsPosWithCustomToken() throws Exception {
        String claims = "{\"sub\":\"uid-1\",\"email\":\"owner@example.com\"}";
        // The idToken is three dot-separated parts, "h.<payload>.s", and only the middle part,
        // URL-safe Base64 of the claims JSON, carries data; its sub "uid-1" must reach the custom
        // token's payload as "uid":"uid-1".
        prefs.edit().putString("restaurantId", "r1").putString("idToken", "h."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + ".s")
                .apply();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();

        // Started services queue in order, so the first one must be the printer service, carrying
        // the restaurant id as an extra.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PrinterForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("r1", service.getStringExtra("restaurantId"));
        // The activity launched right after the service must be the battery-optimization exemption
        // request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());

        ShadowWebView web = web(activity);
        // The custom-token URL is loaded only after asynchronous work, so the test polls for it
        // instead of reading it at once.
        TestEnv.waitFor("POS page", () -> web.getLastLoadedUrl() != null, 10000);
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://pos-web.example?customToken="));
        // The token is everything after the first '=', URL-decoded; its second dot-separated part
        // is then Base64-decoded and must hold the uid.
        String token = java.net.URLDecoder.decode(url.substring(url.indexOf('=') + 1), "UTF-8");
        assertTrue(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)).contains("\"uid\":\"uid-1\""));

        // the page flag is set after each load
        web.getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.webView), url);
        // onPageFinished is called by hand because the shadow WebView never finishes a load on its
        // own.
        assertEquals("window.__ATPOS_ANDROID_WEBVIEW__ = true;", web.getLastEvaluatedJavascript());

        // Back walks web history first
        web.setCanGoBack(true);
        // With web history available, back must call goBack exactly once rather than finish the
        // activity.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void loadsPlainPageWithoutTokenOrWhenTheCallableFails() throws Exception {
        prefs.edit().putString("restaurantId", "r1").apply();
        WebViewActivity plain = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Without an idToken the plain URL is loaded at once, so no wait is needed here.
        assertEquals("https://pos-web.example", web(plain).getLastLoadedUrl());

        // A token without the three-part form makes the token step fail, and the activity still
        // loads the plain URL, but only after that asynchronous attempt.
        prefs.edit().putString("idToken", "unreadable").apply();
        WebViewActivity failed = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        TestEnv.waitFor("fallback page", () -> web(failed).getLastLoadedUrl() != null, 10000);
        assertEquals("https://pos-web.example", web(failed).getLastLoadedUrl());
    }

    @Test
    public void orderConfirmedBroadcastNavigatesToTheOrder() {
        prefs.edit().putString("restaurantId", "r1").apply();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // setPackage limits delivery of the broadcast to this app's own receivers.
        Intent intent = new Intent(WebViewActivity.ACTION_ORDER_CONFIRMED)
                .putExtra(WebViewActivity.EXTRA_CONFIRMED_ORDER_ID, "A 1/2")
                .setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
        // Idling the looper delivers the broadcast, and so runs the activity's receiver, before
        // the script is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String js = web(activity).getLastEvaluatedJavascript();
        // The id is percent-encoded before being put into the script: "A 1/2" becomes "A%201%2F2",
        // with the space as %20 and the slash as %2F.
        assertTrue(js, js.contains("window.location.href='/?orderId=A%201%2F2'"));
        assertTrue(js.contains("el.style.display='none'"));

        // The same intent is reused with a new id; its quote must come out as %27, or it would
        // close the single-quoted JavaScript string.
        activity.sendBroadcast(intent.putExtra(WebViewActivity.EXTRA_CONFIRMED_ORDER_ID, "O'1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        js = web(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.location.href='/?orderId=O%271';"));
    }

    /**
     * Each tap is a single ACTION_DOWN with no matching UP, so the gesture under test is counted
     * from down events alone.
     */
    private static void tap(WebViewActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.findViewById(R.id.webView).dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * show() commits the dialog's fragment asynchronously, so the looper is idled and pending
     * transactions are run before looking up the tag.
     */
    private static boolean setupShown(WebViewActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("PrinterSetupDialog") != null;
    }

    @Test
    public void eightQuickCloseTapsOpenPrinterSetupOnce() {
        prefs.edit().putString("restaurantId", "r1").apply();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Seven taps from x = 100 to 130, 5 px apart and made at once, are one short of opening
        // setup.
        for (int i = 0; i < 7; i++) {
            tap(activity, 100 + i * 5, 100);
        }
        assertFalse(setupShown(activity));
        // The eighth close tap, at x = 140, opens the dialog.
        tap(activity, 140, 100);
        assertTrue(setupShown(activity));
        // Eight more taps while the dialog is showing must not add a second PrinterSetupDialog,
        // which the fragment count checks.
        for (int i = 0; i < 8; i++) {
            tap(activity, 100, 100);
        }
        assertTrue(setupShown(activity));
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PrinterSetupDialog).count());
    }

    @Test
    public void tapsFarApartOrTooSlowDoNotOpenSetup() throws Exception {
        prefs.edit().putString("restaurantId", "r1").apply();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        for (int i = 0; i < 8; i++) {
            tap(activity, i % 2 == 0 ? 10 : 300, 100); // more than 80 dp between taps
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrinterSetupDialog"));
        for (int i = 0; i < 8; i++) {
            tap(activity, 100, 100);
            Thread.sleep(450); // eight taps over 3.15 s
        }
        // setupShown idles the looper first, so a dialog queued by any of these slow taps would be
        // found here.
        assertFalse(setupShown(activity));
        assertNotNull(activity.findViewById(R.id.webView));
    }
}
