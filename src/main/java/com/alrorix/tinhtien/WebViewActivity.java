/*
 * Shows the point-of-sale web app in a WebView once a restaurant id is stored, and otherwise hands
 * off to LoginActivity and finishes. onCreate starts the printer foreground service and asks for a
 * battery-optimization exemption. It then configures the WebView and registers a receiver that
 * steers the page to a confirmed order. Last, it loads the web app, first trying to trade a stored
 * idToken for a custom token through a Firebase callable function. Raw touches on the WebView go
 * to handleTap, which opens the printer setup dialog after eight close taps within three seconds,
 * and onDestroy releases the receiver and the WebView.
 */
package com.alrorix.tinhtien;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.functions.FirebaseFunctions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";
    private WebView webView;
    private ProgressBar progressBar;
    private BroadcastReceiver orderConfirmedReceiver;
    /**
     * Action of the broadcast handled by orderConfirmedReceiver; the sender puts the order id
     * under EXTRA_CONFIRMED_ORDER_ID, and a broadcast without that extra changes nothing.
     */
    public static final String ACTION_ORDER_CONFIRMED = "com.alrorix.tinhtien.ORDER_CONFIRMED";
    public static final String EXTRA_CONFIRMED_ORDER_ID = "confirmedOrderId";

    // ===== 8-tap detection vars =====
    private static final int TAP_COUNT_REQUIRED = 8;
    /**
     * Measured back from the newest tap: handleTap drops any tap more than this many milliseconds
     * older, so all counted taps fall inside one 3000 ms span.
     */
    private static final long TAP_WINDOW_MS = 3000L;         // 3 seconds
    /**
     * Checked only between each tap and the one before it, not against the first tap, so a
     * sequence may drift further than this in total.
     */
    private static final float MAX_TAP_DISTANCE_DP = 80f;    // max distance between consecutive taps (in dp)
    /**
     * Oldest tap first, since taps are only appended; emptied on a far tap or once the count is
     * reached.
     */
    private final List<TapPoint> tapHistory = new ArrayList<>();
    /**
     * Set in onCreate before the touch listener exists; at a display density of 2.0, 80 dp becomes
     * 160 px.
     */
    private float maxTapDistancePx;

    /**
     * One ACTION_DOWN position in WebView coordinates plus its wall-clock time.
     */
    private static class TapPoint {
        final float x, y;
        final long timeMs;
        TapPoint(float x, float y, long timeMs) { this.x = x; this.y = y; this.timeMs = timeMs; }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same prefs file supplies idToken for the auto-login further down.
        SharedPreferences prefs = getSharedPreferences("AtposPrefs", MODE_PRIVATE);
        String restaurantId = prefs.getString("restaurantId", "");
        // A stored value of "default" counts as missing, just like an empty one.
        if (restaurantId == null || restaurantId.isEmpty() || "default".equals(restaurantId)) {
            // restaurantId nicht vorhanden: Zum Login-Screen weiterleiten
            startActivity(new Intent(this, LoginActivity.class));
            // finish plus return skips all setup below, so webView and orderConfirmedReceiver stay
            // null and onDestroy's null checks cover that case.
            finish();
            return;
        }

        setContentView(R.layout.activity_webview);

        // Start printer foreground service
        startPrinterForegroundService(restaurantId);

        // Запрашиваем отключение оптимизации батареи
        requestIgnoreBatteryOptimization();

        // 8-Tap Setup Dialog – compute max distance in pixels from dp
        maxTapDistancePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MAX_TAP_DISTANCE_DP, getResources().getDisplayMetrics());

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // Configure WebView
        // Clear any stale cached JS/CSS
        webView.clearCache(true);
        webView.clearSslPreferences();

        // 8-Tap listener on raw touch (ACTION_DOWN)
        webView.setOnTouchListener((v, ev) -> {
            // Only the initial down event counts, so a drag or long press adds one tap, not many.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                handleTap(ev.getX(), ev.getY());
            }
            return false; // do not consume – let WebView handle all touches normally
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the evaluateJavascript calls in onPageFinished and in the
        // order receiver to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Together with clearCache above, this makes every load fetch scripts and styles from the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Wide viewport with overview mode lays the page out to the screen width; pinch zoom stays
        // available while the on-screen zoom buttons are hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setMediaPlaybackRequiresUserGesture(true);

        // Заявляем Android WebView через JS flag после загрузки страницы
        webView.setWebViewClient(new WebViewClient() {
            // The progress bar shown here is hidden again in onPageFinished or onReceivedError.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                Log.d(TAG, "Loading: " + url);
            }

            // The flag is set again after every finished load, since a navigation such as the
            // orderId redirect starts with a fresh window object.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                Log.d(TAG, "Loaded: " + url);
                // Помечаем страницу как открытую в Android WebView
                view.evaluateJavascript(
                    "window.__ATPOS_ANDROID_WEBVIEW__ = true;",
                    null
                );
            }

            // Hides the progress bar so a failed load does not leave it spinning.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "WebView error: " + description);
            }
        });

        // Регистрируем BroadcastReceiver для обработки подтверждения заказа
        orderConfirmedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives null, and then no script runs.
                String confirmedOrderId = intent.getStringExtra(EXTRA_CONFIRMED_ORDER_ID);
                Log.d(TAG, "Order confirmed broadcast received: " + confirmedOrderId);
                // The id is percent-encoded into a query on the current origin's root path, a
                // single quote too, since Uri.encode leaves it and it would end the script string.
                // Any script error is caught and logged to the page console instead of being thrown.
                if (webView != null && confirmedOrderId != null) {
                    // Скрываем оверлеи, останавливаем звук и переходим на страницу с параметром orderId
                    String js = "javascript:(function(){" +
                        "try{" +
                        "var overlays=document.querySelectorAll('[class*=\"fixed\"][class*=\"inset\"]');" +
                        "overlays.forEach(function(el){el.style.display='none';});" +
                        "document.querySelectorAll('audio').forEach(function(a){a.pause();});" +
                        "window.location.href='/?orderId=" + Uri.encode(confirmedOrderId).replace("'", "%27") + "';" +
                        "}catch(e){console.log(e);}" +
                    "})()";
                    // Runs in the page currently shown; its redirect then passes through
                    // onPageStarted and onPageFinished like any load.
                    webView.evaluateJavascript(js, null);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_ORDER_CONFIRMED);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(orderConfirmedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(orderConfirmedReceiver, filter);
        }

        // Автовход: получаем Custom Token через Cloud Function и передаём в WebView
        String idToken = prefs.getString("idToken", "");
        // Shown now so the wait for the callable function is covered before onPageStarted fires.
        progressBar.setVisibility(View.VISIBLE);
        // A null or empty idToken skips the function; every path below ends by loading the web
        // app, with the token only when one came back.
        if (idToken != null && !idToken.isEmpty()) {
            Map<String, Object> data = new HashMap<>();
            data.put("idToken", idToken);
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("createCustomTokenForWebView")
                    .call(data)
                    .addOnSuccessListener(result -> {
                        try {
                            // The result is expected to be a map; any other shape leaves
                            // customToken null and takes the empty-token branch.
                            Object dataObj = result.getData();
                            String customToken = null;
                            if (dataObj instanceof Map) {
                                // A non-string customToken value throws ClassCastException here,
                                // which the catch turns into a plain load.
                                customToken = (String) ((Map<?, ?>) dataObj).get("customToken");
                            }
                            if (customToken != null && !customToken.isEmpty()) {
                                // URLEncoder form-encodes the token, so '+' and '=' become %2B and
                                // %3D and the token stays one query value; the checked encoding
                                // exception is handled by the catch below.
                                String loadUrl = "https://pos-web.example?customToken="
                                        + URLEncoder.encode(customToken, "UTF-8");
                                Log.d(TAG, "Auto-login: loading with customToken");
                                webView.loadUrl(loadUrl);
                            } else {
                                Log.w(TAG, "createCustomTokenForWebView returned empty token");
                                webView.loadUrl("https://pos-web.example");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Parse customToken result error", e);
                            webView.loadUrl("https://pos-web.example");
                        }
                    })
                    .addOnFailureListener(e -> {
                        // A function or network error falls back to the plain URL, the same as
                        // having no idToken.
                        Log.e(TAG, "createCustomTokenForWebView failed", e);
                        webView.loadUrl("https://pos-web.example");
                    });
        } else {
            Log.d(TAG, "No idToken, loading without auto-login");
            webView.loadUrl("https://pos-web.example");
        }
    }

    /**
     * Prunes taps older than the window, restarts the run if the new tap is too far from the
     * previous one, then appends it and fires at eight. Example: taps every 400 ms at 0, 400 …
     * 2800 ms, each within the distance limit: at 2800 the first is still kept (2800 ≤ 3000), the
     * list reaches eight and the dialog opens. Had the eighth come at 3200, the tap at 0 would be
     * dropped and only seven would remain.
     */
    private void handleTap(float x, float y) {
        long now = System.currentTimeMillis();

        // Remove taps outside the time window
        while (!tapHistory.isEmpty() && now - tapHistory.get(0).timeMs > TAP_WINDOW_MS) {
            tapHistory.remove(0);
        }

        // If the new tap is far from the previous tap, start a new sequence
        if (!tapHistory.isEmpty()) {
            TapPoint last = tapHistory.get(tapHistory.size() - 1);
            float dx = x - last.x;
            float dy = y - last.y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // Strictly greater, so a tap exactly at the limit still continues the run; a far tap
            // wipes the list and then starts a new run by itself.
            if (dist > maxTapDistancePx) {
                tapHistory.clear();
            }
        }

        tapHistory.add(new TapPoint(x, y, now));

        if (tapHistory.size() >= TAP_COUNT_REQUIRED) {
            // Cleared before showing the dialog, so further taps must build a fresh run of eight.
            tapHistory.clear();
            showPrinterSetupDialog();
        }
    }

    /**
     * Passes the restaurant id as the "restaurantId" extra. Android 8.0 and later need
     * startForegroundService. Any exception is only logged, so the WebView still loads.
     */
    private void startPrinterForegroundService(String restaurantId) {
        try {
            Intent serviceIntent = new Intent(this, PrinterForegroundService.class);
            serviceIntent.putExtra("restaurantId", restaurantId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Log.d(TAG, "PrinterForegroundService started for restaurant: " + restaurantId);
        } catch (Exception e) {
            Log.e(TAG, "Error starting PrinterForegroundService", e);
        }
    }

    /**
     * Runs on every onCreate that passes the login check, so the system prompt returns on each
     * launch until the app is exempt. Errors, such as no activity handling the intent, are only
     * logged.
     */
    private void requestIgnoreBatteryOptimization() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                Log.d(TAG, "Requested ignore battery optimization");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting battery optimization", e);
        }
    }

    /**
     * The tag lookup stops a second eight-tap run from stacking another dialog while one is still
     * attached.
     */
    private void showPrinterSetupDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("PrinterSetupDialog") == null) {
            PrinterSetupDialog dialog = new PrinterSetupDialog();
            dialog.show(fm, "PrinterSetupDialog");
        }
    }

    /**
     * Runs on every resume, including the first one right after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Повторяем отложенный попап
        PrinterForegroundService.retryPendingPopup();
    }

    /**
     * Back steps through the WebView's history first and leaves the activity only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both null checks matter when onCreate redirected to login early; unregister errors are
     * swallowed so the WebView is still destroyed and super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        if (orderConfirmedReceiver != null) {
            try { unregisterReceiver(orderConfirmedReceiver); } catch (Exception ignored) {}
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
