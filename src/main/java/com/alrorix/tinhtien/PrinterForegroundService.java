/*
 * Runs as a long-lived foreground service that carries out print jobs for one restaurant and
 * alerts staff to new pending online orders. onCreate loads the restaurant and device ids, builds
 * the printer services, takes the wake and Wi-Fi locks, posts the ongoing notification and starts
 * a SimplePrintJobHandler. That handler calls back into processPrintJob, which picks printer
 * settings by job type, throttles each printer and blocks on a lock until the print callback
 * reports or a timeout passes. Starting the handler also attaches a Firestore listener whose
 * alerts share isPopupShowing, notifiedOrderIds and ordersWaiting with the popup's static hooks
 * and the auto-print callable, so one order is alerted at a time. onDestroy and onTaskRemoved
 * start the service again.
 */
package com.alrorix.tinhtien;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground Service để xử lý print jobs
 * Service chạy liên tục ở background để nhận và in đơn hàng
 */
public class PrinterForegroundService extends Service {
    private static final String TAG = "PrinterForegroundService";
    private static final String CHANNEL_ID = "PrinterServiceChannel";
    /**
     * Id of the ongoing foreground notification; updateNotification posts under the same id, so
     * each status text replaces the previous one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String NEW_ORDER_CHANNEL_ID = "NewOrderChannel";
    /**
     * Separate id for the new-order alert, so stopAlarmSound can cancel it without touching the
     * foreground notification.
     */
    private static final int NEW_ORDER_NOTIFICATION_ID = 1002;

    // 🔑 Static instance - used for stopping alarm from Activity
    private static PrinterForegroundService instance;

    // Broadcast actions for UI updates
    public static final String ACTION_LOG_UPDATE = "com.alrorix.tinhtien.LOG_UPDATE";
    /**
     * Received by the receiver registered in onCreate; the static stopAlarm method reaches the
     * same stopAlarmSound without a broadcast.
     */
    public static final String ACTION_STOP_ALARM = "com.alrorix.tinhtien.STOP_ALARM";
    public static final String EXTRA_LOG_MESSAGE = "log_message";

    // Broadcast receiver for stopping alarm
    private BroadcastReceiver stopAlarmReceiver;

    /**
     * Used both for ESC/POS raster printing over LAN and for converting the PNG to ESC/POS bytes
     * before a Bluetooth print.
     */
    private PrinterService printerService;
    private TSPLLabelService tsplLabelService; // TSPL printer service for label printing
    /**
     * Replaced by startPrintJobHandler whenever the restaurant changes; the old one is stopped
     * first.
     */
    private SimplePrintJobHandler printJobHandler;
    /**
     * Acquired once in onCreate with a ten-minute timeout and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock; // WakeLock to prevent CPU sleep
    /**
     * Created in onCreate but held only while a LAN print runs, between acquirePrintLocks and
     * releasePrintLocks.
     */
    private WifiManager.WifiLock wifiLock; // WifiLock to keep Wi-Fi active
    /**
     * Read from preferences in onCreate, defaulting to "default-restaurant", and replaced by an
     * intent extra in onStartCommand; it names the Firestore path, the handler's scope and the
     * popup's extra.
     */
    private String restaurantId;
    private String deviceId;

    // New order listener
    private ListenerRegistration newOrderListener;
    /**
     * Ids already alerted, or present when a listener was seeded; an entry leaves only on a
     * REMOVED change, so a reattached listener does not alert them again. Synchronized because it
     * is touched from listener callbacks and the static hooks.
     */
    private final Set<String> notifiedOrderIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Non-null only while the looping alarm runs; retryPendingPopup uses this as its "alarm still
     * playing" test.
     */
    private MediaPlayer alarmPlayer;
    /**
     * Main-looper handler that schedules the next loop; setting it to null ends the loop, because
     * the completion listener checks it.
     */
    private android.os.Handler alarmHandler;
    /**
     * Volatile because the listener, the popup's static hooks and the callable's listeners all
     * write it; while true, new orders are skipped and marked as waiting.
     */
    private volatile boolean isPopupShowing = false;
    /**
     * True means the next snapshot only seeds notifiedOrderIds and alerts nothing.
     */
    private volatile boolean isFirstSnapshot = true;
    /**
     * Set when an order may wait: one not yet notified that was skipped because a popup or an
     * auto-print call was under way, or one after the alerted order in the same snapshot.
     * Firestore reports an order as ADDED only once, so alertWaitingOrders attaches the listener
     * again when the popup or call ends, and its first snapshot reports the order again.
     */
    private volatile boolean ordersWaiting = false;

    // Pending order data for popup
    private String pendingOrderId;
    /**
     * Order fields kept for launchPopupActivity and retryPendingPopup; set only in popup mode, not
     * in auto-print mode.
     */
    private String pendingOrderCode;
    private String pendingCustomerName;
    /**
     * Zero when the order's amount is missing or not a number.
     */
    private double pendingTotalAmount;

    // Track last print time per printer (IP or Bluetooth address) for 500ms throttle
    private static final long DELAY_SAME_PRINTER_MS = 500;
    /**
     * Static, so the per-printer times outlive one service instance; keys come from toPrinterKey
     * and values are written only after a successful print.
     */
    private static final Map<String, Long> lastPrintTimeByPrinter = new ConcurrentHashMap<>();

    // Statistics
    private int printedJobsCount = 0;
    /**
     * These counters feed only the notification text and logs, and they restart at zero with each
     * new instance.
     */
    private int failedJobsCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hooks (stopAlarm, onPopupDismissed, retryPendingPopup) reach this
        // running service.
        instance = this;
        Log.d(TAG, "🚀 Service onCreate - STARTING");

        // Load saved restaurantId
        SharedPreferences prefs = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        // A restart intent may carry a different id, which onStartCommand then applies.
        restaurantId = prefs.getString("restaurantId", "default-restaurant");

        // Get device ID
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d(TAG, "📍 Loaded restaurantId: " + restaurantId);
        Log.d(TAG, "📱 Device ID: " + deviceId);

        // Initialize services
        printerService = new PrinterService(this, new PrinterService.LogCallback() {
            @Override
            public void onLog(String message) {
                Log.d(TAG, "[PrinterService] " + message);
            }
        });

        // Label jobs over LAN go through this service; its log lines are only written to logcat.
        tsplLabelService = new TSPLLabelService(this, message -> Log.d(TAG, "[TSPL] " + message));

        Log.d(TAG, "✅ PrinterService and TSPLLabelService initialized");

        // Acquire WakeLock to keep service running when screen off
        acquireWakeLock();

        // Create WifiLock to keep Wi-Fi active
        createWifiLock();

        // Create notification channel
        createNotificationChannel();

        // Start as foreground service
        startForeground(NOTIFICATION_ID, buildNotification("Đang khởi động..."));

        // Register stop alarm broadcast receiver
        stopAlarmReceiver = new BroadcastReceiver() {
            // Only stops the sound; it does not clear isPopupShowing, so alerts stay blocked until
            // the popup is dismissed.
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "🔇 Stop alarm broadcast received");
                stopAlarmSound();
            }
        };
        // Both notification channels exist before this point, so the receiver and the handler's
        // updateNotification calls post to an existing channel.
        IntentFilter alarmFilter = new IntentFilter(ACTION_STOP_ALARM);
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopAlarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopAlarmReceiver, alarmFilter);
        }

        // The handler starts after startForeground, so the service is already foreground while
        // startPrintJobHandler may pause 500 ms.
        Log.d(TAG, "✅ Notification created, starting print job handler...");

        Log.d(TAG, "🔧 [SERVICE] Using SimplePrintJobHandler (NEW MECHANISM)");

        // Start print job handler
        startPrintJobHandler();

        Log.d(TAG, "🚀 Service onCreate - COMPLETED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request arrives here, including the restarts sent by onDestroy and
        // onTaskRemoved.
        Log.d(TAG, "📱 Service onStartCommand CALLED");

        // Check for restaurantId in intent
        if (intent != null && intent.hasExtra("restaurantId")) {
            String newRestaurantId = intent.getStringExtra("restaurantId");
            Log.d(TAG, "📥 Received restaurantId from intent: " + newRestaurantId);

            // The handler restarts only for a non-null id that differs from the current one; a
            // missing extra or the same id leaves the running handler and listener untouched.
            if (newRestaurantId != null && !newRestaurantId.equals(restaurantId)) {
                Log.d(TAG, "🔄 Updating restaurantId from " + restaurantId + " to " + newRestaurantId);
                restaurantId = newRestaurantId;

                // Restart handler with new restaurantId
                if (printJobHandler != null) {
                    printJobHandler.stop();
                }
                // startPrintJobHandler also reattaches the order listener, so alerts follow the
                // new restaurant path.
                startPrintJobHandler();
            }
        }

        // Return START_STICKY to restart service if killed
        return START_STICKY;
    }

    /**
     * Start the SimplePrintJobHandler
     * Uses singleton enforcement to prevent duplicate handlers
     */
    private void startPrintJobHandler() {
        // ✅ Check if any handler is already active (singleton enforcement)
        if (SimplePrintJobHandler.isAnyHandlerActive()) {
            // The active-handler check is static in SimplePrintJobHandler, so a handler from any
            // instance is stopped before a new one starts.
            broadcastLog("🛑 [SERVICE] Stopping existing active handler (singleton)");
            SimplePrintJobHandler.stopActiveHandler();

            // Wait a moment for cleanup
            try {
                // Runs on the caller's thread; from onCreate and onStartCommand that is the main
                // thread, so this pause delays the lifecycle callback by half a second.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared and goes on starting the
                // handler.
                Thread.currentThread().interrupt();
            }
        }

        // Stop any local handler reference
        if (printJobHandler != null) {
            // Stopped even after the static stop, since this reference may belong to this
            // instance.
            broadcastLog("🛑 Stopping local handler reference");
            printJobHandler.stop();
            printJobHandler = null;
        }

        broadcastLog("🎧 [SERVICE] Starting SimplePrintJobHandler (singleton)");
        broadcastLog("📍 Restaurant: " + restaurantId);

        // The handler is scoped to the "printJobsOnlineOrder" collection; its processor delegates
        // to processPrintJob and its logs go through broadcastLog.
        try {
            // Create new SimplePrintJobHandler
            printJobHandler = new SimplePrintJobHandler(
                    restaurantId,
                    deviceId,
                    "printJobsOnlineOrder",
                    new SimplePrintJobHandler.PrintJobProcessor() {
                        @Override
                        public SimplePrintJobHandler.PrintResult process(
                                String jobId, SimplePrintJobHandler.PrintJobData jobData) {
                            // processPrintJob blocks until the print finishes or times out, so it
                            // runs on whatever thread the handler uses for processing.
                            return PrinterForegroundService.this.processPrintJob(jobId, jobData);
                        }
                    },
                    this::broadcastLog);

            // Start polling
            printJobHandler.start();

            broadcastLog("✅ [SERVICE] Handler started - Polling every 2s (singleton enforced)");
            // Shows the restaurant id in the ongoing notification.
            updateNotification("✅ Sẵn sàng nhận lệnh in (Restaurant: " + restaurantId + ")");

            // Start listening for new online orders
            startNewOrderListener();

        } catch (Exception e) {
            // The order listener is attached only after start() returns, so a failure here leaves
            // no listener attached.
            broadcastLog("❌ [SERVICE] Error: " + e.getMessage());
            updateNotification("❌ Lỗi khởi động handler");
        }
    }

    /**
     * Removing the previous listener first keeps at most one listener attached; resetting the seed
     * flag makes its first snapshot mark existing orders instead of alerting them.
     */
    private void startNewOrderListener() {
        stopNewOrderListener();
        isFirstSnapshot = true;

        try {
            // Only the 50 newest pending orders by createdAt are watched; an order outside that
            // window produces no change here.
            Query query = FirebaseFirestore.getInstance()
                    .collection("restaurants").document(restaurantId)
                    .collection("onlineOrders")
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                    .limit(50);
            // Firestore delivers these callbacks on the main thread, which is the same thread as
            // the static hooks and the callable listeners that change the flags below.
            newOrderListener = query
                    .addSnapshotListener((snapshots, error) -> {
                        // On an error the callback returns; nothing here attaches the listener
                        // again.
                        if (error != null) {
                            Log.e(TAG, "[NewOrder] Listener error: " + error.getMessage());
                            return;
                        }
                        if (snapshots == null)
                            return;

                        // With no pending orders left, the popup flag and seed flag are cleared
                        // and the alarm stops; notifiedOrderIds and ordersWaiting are kept.
                        if (snapshots.isEmpty()) {
                            // 0件 = 全注文が消えた → アラーム・ポップアップをリセット
                            Log.d(TAG, "📭 [NewOrder] No pending orders - stopping alarm");
                            isPopupShowing = false;
                            isFirstSnapshot = false;
                            stopAlarmSound();
                            return;
                        }

                        // 初回スナップショット: 既存pending注文を記録
                        // ⚠️ アラームは鳴らさない（Firestoreに残っている古い注文のため）
                        // 新規追加のみ通知する
                        if (isFirstSnapshot) {
                            // In a first snapshot every document is an ADDED change, so all
                            // current pending ids get marked. For example, three pending orders at
                            // attach time add three ids and sound nothing.
                            isFirstSnapshot = false;
                            for (com.google.firebase.firestore.DocumentChange dc : snapshots.getDocumentChanges()) {
                                notifiedOrderIds.add(dc.getDocument().getId());
                            }
                            Log.d(TAG, "📋 [NewOrder] First snapshot: marked " + notifiedOrderIds.size()
                                    + " existing orders as known");
                            return;
                        }

                        // Process only ADDED changes (truly new orders)
                        for (com.google.firebase.firestore.DocumentChange dc : snapshots.getDocumentChanges()) {
                            // REMOVED fires when a document leaves the query result, for example
                            // when its status is no longer "pending". Dropping its id lets it
                            // alert again if it comes back.
                            if (dc.getType() == com.google.firebase.firestore.DocumentChange.Type.REMOVED) {
                                // 💡 Robustness: If order is removed (confirmed/rejected), remove from tracking
                                // so it can pop up AGAIN if it somehow gets re-added.
                                notifiedOrderIds.remove(dc.getDocument().getId());
                                continue;
                            }

                            // MODIFIED changes are ignored, so edits to an order already in the
                            // result never alert.
                            if (dc.getType() != com.google.firebase.firestore.DocumentChange.Type.ADDED)
                                continue;

                            DocumentSnapshot doc = dc.getDocument();
                            String orderId = doc.getId();

                            // Skip if already notified or popup currently showing
                            if (notifiedOrderIds.contains(orderId) || isPopupShowing) {
                                // Known ids skip silently. An unknown id skipped because a popup
                                // or call is under way sets ordersWaiting, so alertWaitingOrders
                                // reattaches the listener later.
                                Log.d(TAG, "⏭️ [NewOrder] Skip " + orderId + " (notified=" + notifiedOrderIds.contains(orderId) + " popupShowing=" + isPopupShowing + ")");
                                if (!notifiedOrderIds.contains(orderId)) ordersWaiting = true;
                                continue;
                            }
                            // The id is marked and the flag raised before the alert starts. A
                            // repeated ADDED change for the same id is then ignored, and other
                            // orders wait until the flag is cleared.
                            notifiedOrderIds.add(orderId);
                            // Raised before either mode starts, so in auto-print mode it stays
                            // true until the callable answers.
                            isPopupShowing = true;

                            // Extract order data
                            String orderCode = doc.getString("orderCode");
                            String customerName = doc.getString("customerName");
                            Object totalAmount = doc.get("totalAmount");
                            if (totalAmount == null) {
                                totalAmount = doc.get("total");
                            }

                            // Falls back to the document id when the order has no code.
                            broadcastLog("🆕 [NewOrder] Đơn mới: " + (orderCode != null ? orderCode : orderId));

                            // 🤖 自動印刷モードのチェック
                            SharedPreferences sharedPref = getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
                            // Read for each order, so turning the setting on or off applies to the
                            // next order without a restart.
                            boolean skipPopup = sharedPref.getBoolean("skipConfirmPopup", false);

                            // Auto mode plays the sound once and calls the cloud function; popup
                            // mode stores the order for the popup, loops the alarm and opens the
                            // popup.
                            if (skipPopup) {
                                // ✅ 自動印刷モードON: ポップアップなしで自動確認→印刷
                                Log.d(TAG, "🤖 [AutoPrint] Skip popup, auto-printing order: " + orderId);

                                // アラーム1回だけ鳴らす（確認音声）
                                playAlarmOnce();

                                // 自動確認印刷（バックグラウンド）
                                autoConfirmAndPrint(orderId, restaurantId);
                            } else {
                                // 通常モード: ポップアップ表示
                                pendingOrderId = orderId;
                                pendingOrderCode = orderCode;
                                pendingCustomerName = customerName;
                                // A non-numeric amount such as the string "1200" becomes 0 here.
                                pendingTotalAmount = (totalAmount instanceof Number)
                                        ? ((Number) totalAmount).doubleValue()
                                        : 0;

                                // Start alarm sound
                                startAlarmSound();

                                // Launch popup as Activity
                                launchPopupActivity();
                            }
                            // At most one order is alerted per snapshot. Any later ADDED changes
                            // in the same snapshot wait for alertWaitingOrders.
                            ordersWaiting = true;
                            // ordersWaiting is set even when no other order waits. After the popup
                            // closes, the reattached listener finds every pending id already
                            // marked and alerts nothing.
                            break; // Only need the first new order
                        }
                    });
            // The listener is attached synchronously; snapshots arrive later through the callback.
            broadcastLog("✅ [NewOrder] Listener attached for restaurant: " + restaurantId);
        } catch (Exception e) {
            Log.e(TAG, "[NewOrder] Failed to start listener: " + e.getMessage());
        }
    }

    /**
     * Plays the sound once on its own player, which is not stored in alarmPlayer, so
     * stopAlarmSound neither stops nor releases it.
     */
    private void playAlarmOnce() {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared; the method
            // then plays nothing.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.online_order);
            if (mp != null) {
                // Uses the alarm stream, like the loop, but does not raise its volume.
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // The player releases itself when playback ends.
                mp.setOnCompletionListener(player -> player.release());
                mp.start();
                Log.d(TAG, "🔔 Alarm played once (auto-print mode)");
            }
        } catch (Exception e) {
            Log.e(TAG, "playAlarmOnce error", e);
        }
    }

    /**
     * isPopupShowing stays true until the callable succeeds or fails, so new orders arriving
     * during the call wait and are alerted after it. The restaurantId parameter is the value
     * captured when the order arrived, not the field at callback time.
     */
    private void autoConfirmAndPrint(String orderId, String restaurantId) {
        // createPrintJobForOrder Cloud Function を呼び出し、完了後にポップアップフラグをリセット
        Map<String, Object> data = new java.util.HashMap<>();
        // The callable receives the order id and the restaurant id captured in the snapshot
        // callback.
        data.put("orderId", orderId);
        data.put("restaurantId", restaurantId);

        // Success and failure both clear the flag and call alertWaitingOrders. A failure is only
        // logged; the order stays in notifiedOrderIds and does not alert again unless it is
        // removed and added back.
        com.google.firebase.functions.FirebaseFunctions.getInstance()
                .getHttpsCallable("createPrintJobForOrder")
                .call(data)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "✅ [AutoPrint] Print job created for order: " + orderId);
                    isPopupShowing = false;
                    alertWaitingOrders();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ [AutoPrint] Print failed: " + e.getMessage());
                    isPopupShowing = false;
                    alertWaitingOrders();
                });
    }

    /**
     * Attaches the listener again when orders were skipped and it still runs. Its first snapshot
     * comes later on the main thread and is not taken as a seed: every pending order is ADDED in
     * it, and the first one not yet notified alerts.
     */
    private void alertWaitingOrders() {
        // Does nothing when no order was skipped, or when the listener has been removed, for
        // example by onDestroy.
        if (!ordersWaiting || newOrderListener == null)
            return;
        // Cleared before reattaching, so an order skipped during the new snapshot can set it
        // again.
        ordersWaiting = false;
        // This sets isFirstSnapshot to true; the next line sets it back to false. Example: A
        // alerts, then B arrives and is skipped. On dismissal the new snapshot lists B first,
        // since it is newest, and B alerts; A is already marked.
        startNewOrderListener();
        isFirstSnapshot = false;
    }

    private void startAlarmSound() {
        Log.d(TAG, "🔔 startAlarmSound called, alarmPlayer=" + (alarmPlayer != null ? "playing" : "null"));
        // A second alert while the loop runs does not start another player.
        if (alarmPlayer != null)
            return;
        // A fresh handler on the main looper for each alarm session; stopAlarmSound nulls it to
        // end the loop.
        alarmHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        playAlarmLoop();
    }

    /**
     * Each repetition releases the previous player and creates a new one, so at most one looping
     * player is held.
     */
    private void playAlarmLoop() {
        try {
            if (alarmPlayer != null) {
                try {
                    alarmPlayer.release();
                } catch (Exception ignored) {}
            }

            alarmPlayer = MediaPlayer.create(this, R.raw.online_order);
            if (alarmPlayer != null) {
                alarmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

                // VolumeをMax設定
                android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Raises the alarm stream to its maximum on every repetition without showing
                // volume UI; flag 0 means no UI and no sound feedback.
                if (am != null) {
                    int maxVol = am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);
                    am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, maxVol, 0);
                }

                // 500ms 間を空けてループ再生
                alarmPlayer.setOnCompletionListener(mp -> {
                    // ハンドラが生きている場合のみループ
                    if (alarmHandler != null) {
                        // Waits 500 ms after each play before the next one. The loop goes on only
                        // while alarmHandler is set, and stopAlarmSound clears it along with any
                        // queued restart.
                        alarmHandler.postDelayed(this::playAlarmLoop, 500);
                    }
                });
                alarmPlayer.start();
            }
        } catch (Exception e) {
            // If creating or starting the player fails, the loop ends here, because no completion
            // listener will fire.
            Log.e(TAG, "Error playing alarm", e);
        }
    }

    /**
     * 🔑 Static method to stop alarm from Activity
     */
    public static void stopAlarm() {
        // Does nothing while no service instance exists.
        if (instance != null) {
            instance.stopAlarmSound();
        }
    }

    /**
     * Called when popup is dismissed.
     * Resets isPopupShowing so next new order can pop up.
     */
    public static void onPopupDismissed() {
        // Clearing pendingOrderId stops retryPendingPopup from relaunching; the alarm is not
        // stopped here.
        if (instance != null) {
            instance.isPopupShowing = false;
            instance.pendingOrderId = null;
            Log.d(TAG, "📴 Popup dismissed flag cleared");
            // Lets an order skipped while the popup showed alert now.
            instance.alertWaitingOrders();
        }
    }

    /**
     * If an order is still pending and the alarm is playing,
     * launch the popup again for that order.
     */
    public static void retryPendingPopup() {
        // Relaunches only while an order is pending and the alarm loop is active; once
        // stopAlarmSound nulls alarmPlayer, this does nothing.
        if (instance != null && instance.pendingOrderId != null && instance.alarmPlayer != null) {
            Log.d(TAG, "🔄 Retrying pending popup for order: " + instance.pendingOrderId);
            instance.launchPopupActivity();
        }
    }

    /**
     * Opens the popup for the stored pending order, both through a full-screen notification and
     * through a direct activity start.
     */
    private void launchPopupActivity() {
        try {
            Intent intent = new Intent(this, NewOrderPopupActivity.class);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP delivers the intent to an existing popup instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // All extras come from the pending fields and the current restaurant id, so they
            // describe the most recently alerted order.
            intent.putExtra(NewOrderPopupActivity.EXTRA_ORDER_ID, pendingOrderId);
            intent.putExtra(NewOrderPopupActivity.EXTRA_RESTAURANT_ID, restaurantId);
            intent.putExtra(NewOrderPopupActivity.EXTRA_ORDER_CODE, pendingOrderCode);
            intent.putExtra(NewOrderPopupActivity.EXTRA_CUSTOMER_NAME, pendingCustomerName);
            intent.putExtra(NewOrderPopupActivity.EXTRA_TOTAL_AMOUNT, pendingTotalAmount);

            // Create a full-screen intent for the notification
            PendingIntent fullScreenIntent = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Show a high-priority notification with full-screen intent
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Posted only on Android 8 and later, where the alert channel exists. Request code 0
            // with FLAG_UPDATE_CURRENT means each new popup replaces the extras of the same
            // PendingIntent.
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The full-screen intent lets the system show the popup when the screen is locked
                // or a direct start is not allowed; tapping the notification dismisses it.
                Notification notif = new NotificationCompat.Builder(this, NEW_ORDER_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("🆕 新しい注文")
                        .setContentText("#" + (pendingOrderCode != null ? pendingOrderCode : pendingOrderId))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(fullScreenIntent, true)
                        .setAutoCancel(true)
                        .build();
                // Uses a fixed id, so a later alert replaces the earlier notification instead of
                // adding another.
                nm.notify(NEW_ORDER_NOTIFICATION_ID, notif);
            }

            // Also try to start the activity directly
            startActivity(intent);
            // Logged once startActivity returns; the log does not confirm that the popup appeared.
            Log.d(TAG, "✅ Popup activity launched for order: " + pendingOrderId);
        } catch (Exception e) {
            // An exception from any step is only logged, so the alarm keeps looping even when
            // nothing was shown.
            Log.e(TAG, "❌ Failed to launch popup (app may be in background): " + e.getMessage());
        }
    }

    private void stopAlarmSound() {
        Log.d(TAG, "🔇 stopAlarmSound called, alarmPlayer=" + (alarmPlayer != null ? "playing" : "null"));
        // The handler is cleared first and its queued restarts removed, so a completion callback
        // cannot schedule another loop after the player is gone.
        if (alarmHandler != null) {
            alarmHandler.removeCallbacksAndMessages(null);
            alarmHandler = null;
        }
        // Stop and release errors are ignored, and the field is nulled either way, so a later
        // startAlarmSound always creates a new player.
        if (alarmPlayer != null) {
            try {
                alarmPlayer.stop();
                alarmPlayer.release();
            } catch (Exception ignored) {
            }
            alarmPlayer = null;
        }
        // Cancel the popup notification if still showing
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Also removes the full-screen alert; isPopupShowing is left unchanged.
        if (nm != null)
            nm.cancel(NEW_ORDER_NOTIFICATION_ID);
    }

    private void stopNewOrderListener() {
        if (newOrderListener != null) {
            // Nulling the field also makes alertWaitingOrders a no-op until a new listener is
            // attached.
            newOrderListener.remove();
            newOrderListener = null;
            broadcastLog("🛑 [NewOrder] Listener removed");
        }
    }

    /**
     * Process a print job
     * Called by SimplePrintJobHandler
     */
    private SimplePrintJobHandler.PrintResult processPrintJob(String jobId,
            SimplePrintJobHandler.PrintJobData jobData) {
        // Runs on the handler's calling thread and blocks it until the print finishes or times
        // out; any unexpected exception becomes a failed PrintResult.
        try {
            Log.d(TAG, String.format("🖨️ [PRINT] Processing job: %s - Type: %s", jobId, jobData.type));
            // The text shows the count this job would reach if it succeeds.
            updateNotification("Đang in: " + jobData.type + " #" + (printedJobsCount + 1));

            // Read printer settings
            SharedPreferences printerPrefs = getSharedPreferences("printer_settings", MODE_PRIVATE);

            // Check printer enable flags
            boolean isReceiptEnabled = printerPrefs.getBoolean("receiptEnabled", true);
            // Both default to true. A disabled receipt or label job returns success without
            // printing; kitchen and kiosk jobs have no such flag.
            boolean isLabelEnabled = printerPrefs.getBoolean("labelEnabled", true);

            // Skip if printer type disabled (reported as success)
            if ("receipt".equalsIgnoreCase(jobData.type) && !isReceiptEnabled) {
                // Returned before the throttle, so skipped jobs never touch
                // lastPrintTimeByPrinter.
                Log.d(TAG, "⏭️ Receipt printer disabled, skipping job " + jobId);
                return new SimplePrintJobHandler.PrintResult(true, null);
            }
            if ("label".equalsIgnoreCase(jobData.type) && !isLabelEnabled) {
                Log.d(TAG, "⏭️ Label printer disabled, skipping job " + jobId);
                return new SimplePrintJobHandler.PrintResult(true, null);
            }

            // If format is "data" and printData exists, render locally on this terminal
            if ("data".equals(jobData.format) && jobData.printData != null && "receipt".equalsIgnoreCase(jobData.type)) {
                // Local rendering applies only to receipt jobs in "data" format with printData;
                // the image replaces jobData.imageBase64, which the print branch below then sends.
                try {
                    // Defaults to 80mm when the setting was never saved.
                    String paperSize = printerPrefs.getString("receiptPaperSize", "80mm");
                    String renderedImage = renderFromPrintData(jobData.printData, paperSize);
                    jobData.imageBase64 = renderedImage;
                    Log.d(TAG, "✅ [RENDER] Local render from printData, size=" + renderedImage.length());
                } catch (Exception renderErr) {
                    Log.e(TAG, "❌ [RENDER] Failed to render from printData", renderErr);
                    // A render failure fails the job without contacting any printer.
                    return new SimplePrintJobHandler.PrintResult(false, "RENDER_ERROR: " + renderErr.getMessage());
                }
            }

            // Get printer IP and Bluetooth address based on type
            String printerIP;
            int printerPort;
            String bluetoothAddress;
            String connectionType;

            // Bill/Receipt
            if ("receipt".equalsIgnoreCase(jobData.type)) {
                // Receipt settings fall back to the older bill keys: if receiptIP is unset, billIP
                // is used, and if neither exists the IP is empty. The port falls back to 9100.
                printerIP = printerPrefs.getString("receiptIP", printerPrefs.getString("billIP", ""));
                printerPort = printerPrefs.getInt("receiptPort", printerPrefs.getInt("billPort", 9100));
                bluetoothAddress = printerPrefs.getString("receiptBluetoothAddress",
                        printerPrefs.getString("billBluetoothAddress", ""));
                connectionType = printerPrefs.getString("receiptConnectionType",
                        printerPrefs.getString("billConnectionType", "LAN"));
            } // Phiếu bếp
            else if ("kitchen".equalsIgnoreCase(jobData.type)) {
                // Kitchen, label and kiosk jobs read only their own keys, with an empty address,
                // port 9100 and LAN as defaults.
                printerIP = printerPrefs.getString("kitchenIP", "");
                printerPort = printerPrefs.getInt("kitchenPort", 9100);
                bluetoothAddress = printerPrefs.getString("kitchenBluetoothAddress", "");
                connectionType = printerPrefs.getString("kitchenConnectionType", "LAN");
            } // Nhãn dán
            else if ("label".equalsIgnoreCase(jobData.type)) {
                printerIP = printerPrefs.getString("labelIP", "");
                printerPort = printerPrefs.getInt("labelPort", 9100);
                bluetoothAddress = printerPrefs.getString("labelBluetoothAddress", "");
                connectionType = printerPrefs.getString("labelConnectionType", "LAN");
            } // Khu vực gọi món khách (Kiosk)
            else if ("kiosk".equalsIgnoreCase(jobData.type)) {
                printerIP = printerPrefs.getString("kioskIP", "");
                printerPort = printerPrefs.getInt("kioskPort", 9100);
                bluetoothAddress = printerPrefs.getString("kioskBluetoothAddress", "");
                connectionType = printerPrefs.getString("kioskConnectionType", "LAN");
            } // Default: use bill settings
            else {
                // Any other type, including a null type (equalsIgnoreCase returns false for null),
                // uses the bill settings.
                printerIP = printerPrefs.getString("billIP", "");
                printerPort = printerPrefs.getInt("billPort", 9100);
                bluetoothAddress = printerPrefs.getString("billBluetoothAddress", "");
                connectionType = printerPrefs.getString("billConnectionType", "LAN");
            }

            // Throttle: đảm bảo cách nhau 500ms cho mỗi máy in
            String printerKey = toPrinterKey(connectionType, printerIP, bluetoothAddress);
            // The throttle happens before the print; when both the IP and the Bluetooth address
            // are empty, all such jobs share the "unknown" key.
            throttleSamePrinter(printerKey);

            // Stays false on every path that does not get a success callback, so the job counts as
            // failed.
            boolean success = false;
            String errorMessage = null;

            // Print based on connection type
            if ("Bluetooth".equals(connectionType)) {
                // Use Bluetooth printer service
                try {
                    // Decode and convert to ESC/POS
                    byte[] imageBytes = Base64.decode(jobData.imageBase64, Base64.DEFAULT);
                    // An error from decoding or converting the image is caught below and reported
                    // as BLUETOOTH_ERROR.
                    byte[] escposData = printerService.convertPngToEscPosRaster(imageBytes, false, jobData.shouldCut);

                    // Print to Bluetooth
                    final Object lock = new Object();
                    // One-element arrays let the callback, which may run on another thread, hand
                    // its result to this waiting thread.
                    final boolean[] printSuccess = new boolean[] { false };
                    final String[] printError = new String[] { null };

                    // Bluetooth prints do not take the Wi-Fi lock.
                    BluetoothPrinterService.print(
                            bluetoothAddress,
                            escposData,
                            new BluetoothPrinterService.BluetoothPrintCallback() {
                                @Override
                                public void onSuccess(String msg) {
                                    // Writing and notifying under the same lock ensures the
                                    // waiting thread sees the flag when it wakes.
                                    synchronized (lock) {
                                        printSuccess[0] = true;
                                        lock.notify();
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    synchronized (lock) {
                                        printError[0] = error;
                                        lock.notify();
                                    }
                                }
                            });

                    // The flags are checked under the lock before waiting, so a callback that
                    // already ran is not missed; notify ends the wait early, otherwise it lasts at
                    // most 15 s.
                    synchronized (lock) {
                        if (!printSuccess[0] && printError[0] == null) lock.wait(15000); // 15 seconds timeout
                    }

                    if (printSuccess[0]) {
                        success = true;
                    } else {
                        // With neither flag set after the wait, the job fails with
                        // BLUETOOTH_TIMEOUT.
                        errorMessage = printError[0] != null ? printError[0] : "BLUETOOTH_TIMEOUT";
                    }
                } catch (Exception e) {
                    // The message of any exception thrown on this path becomes the job's error
                    // text.
                    errorMessage = "BLUETOOTH_ERROR: " + e.getMessage();
                }
            } else {
                // LAN/Network printer - acquire locks during print to keep WiFi active
                acquirePrintLocks();
                // The finally block below releases the Wi-Fi lock whether the LAN print succeeds,
                // fails or is interrupted.
                try {
                    // Chờ kết quả callback qua lock.wait/notify để đảm bảo service chờ in xong
                    final Object lock = new Object();
                    // Shared by the callback and this thread under the lock, as in the Bluetooth
                    // branch.
                    final boolean[] printSuccess = new boolean[] { false };
                    final String[] printError = new String[] { null };

                    // Wait for print completion with timeout
                    if ("label".equalsIgnoreCase(jobData.type) && tsplLabelService != null) {
                        // ✅ TSPL label printing
                        // Cho phép multi-label: jobData.labelImages có thể chứa N label images.
                        // Loop qua từng label, in tuần tự.
                        if (jobData.labelImages != null && !jobData.labelImages.isEmpty()) {
                            // Labels print one after another. For example, with three labels where
                            // the second fails, the second's error is kept, the third is never
                            // sent and the job fails.
                            boolean allOk = true;
                            for (String labelImage : jobData.labelImages) {
                                synchronized (lock) {
                                    // Reset under the lock for each label, so the result of the
                                    // previous label cannot count for this one.
                                    printSuccess[0] = false;
                                    printError[0] = null;
                                }
                                // Every label goes to the same IP, port and cut setting.
                                tsplLabelService.printLabelImage(printerIP, printerPort, labelImage, jobData.shouldCut,
                                        (s, e) -> {
                                            synchronized (lock) {
                                                printSuccess[0] = s;
                                                printError[0] = s ? null : e;
                                                lock.notify();
                                            }
                                        });
                                synchronized (lock) {
                                    // Each label may wait up to 60 s, so a job with three labels
                                    // can block this thread for up to three minutes.
                                    if (!printSuccess[0] && printError[0] == null) lock.wait(60000); // 60s per label
                                }
                                if (!printSuccess[0]) {
                                    allOk = false;
                                    errorMessage = printError[0] != null ? printError[0] : "LABEL_PRINT_FAIL";
                                    break;
                                }
                            }
                            // An empty or null label list skips this loop and prints imageBase64
                            // as a single label instead.
                            success = allOk;
                        } else {
                            // Single-image fallback
                            tsplLabelService.printLabelImage(printerIP, printerPort, jobData.imageBase64,
                                    jobData.shouldCut, (s, e) -> {
                                        // Same handoff as the label loop, for one image.
                                        synchronized (lock) {
                                            printSuccess[0] = s;
                                            printError[0] = s ? null : e;
                                            lock.notify();
                                        }
                                    });
                            synchronized (lock) {
                                // Waits at most 60 s unless the callback has already reported.
                                if (!printSuccess[0] && printError[0] == null) lock.wait(60000); // 60s timeout for TSPL printing
                            }
                            success = printSuccess[0];
                            if (!success) {
                                // No result within the wait is reported as LAN_TIMEOUT.
                                errorMessage = printError[0] != null ? printError[0] : "LAN_TIMEOUT";
                            }
                        }
                    } else {
                        // ESC/POS raster printing for non-label jobs
                        printerService.printImageRaster(printerIP, printerPort, jobData.imageBase64, jobData.shouldCut,
                                (s, e) -> {
                                    // Receipt, kitchen, kiosk and other non-label jobs over LAN
                                    // all come through here.
                                    synchronized (lock) {
                                        printSuccess[0] = s;
                                        printError[0] = s ? null : e;
                                        lock.notify();
                                    }
                                });

                        // The same check-then-wait pattern as above, with up to 60 s for the
                        // raster print.
                        synchronized (lock) {
                            // Timeout 60 giây để lấy kết quả
                            if (!printSuccess[0] && printError[0] == null) lock.wait(60000);
                        }

                        if (printSuccess[0]) {
                            success = true;
                        } else {
                            // Takes the callback's error text, or LAN_TIMEOUT when none arrived.
                            errorMessage = printError[0] != null ? printError[0] : "LAN_TIMEOUT";
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait cleared before the job is reported as
                    // failed.
                    Thread.currentThread().interrupt();
                    errorMessage = "LAN_INTERRUPTED: " + e.getMessage();
                } catch (Exception e) {
                    errorMessage = "LAN_ERROR: " + e.getMessage();
                } finally {
                    // Runs after every LAN attempt, so the Wi-Fi lock is held only while the print
                    // runs.
                    releasePrintLocks();
                }
            }

            if (success) {
                // The time is recorded only on success, so a failed print does not delay the next
                // job for that printer. For example, a success at t means a job at t+200 ms sleeps
                // 300 ms.
                lastPrintTimeByPrinter.put(printerKey, System.currentTimeMillis());
            }

            // Return result based on success
            if (success) {
                // The success count and notification text update only here, after the callback
                // confirmed the print.
                printedJobsCount++;
                Log.d(TAG, "✅ [SERVICE] Job " + jobId + " printed successfully");
                updateNotification(String.format("✅ In thành công (%d)", printedJobsCount));
                return new SimplePrintJobHandler.PrintResult(true, null);
            } else {
                failedJobsCount++;
                Log.e(TAG, "❌ [SERVICE] Job " + jobId + " failed: " + errorMessage);
                updateNotification(String.format("❌ Lỗi (%d)", failedJobsCount));
                return new SimplePrintJobHandler.PrintResult(false, errorMessage);
            }

        } catch (Exception e) {
            // This path counts the failure but leaves the notification text unchanged.
            Log.e(TAG, "❌ [SERVICE] Error processing job: " + jobId, e);
            failedJobsCount++;
            return new SimplePrintJobHandler.PrintResult(false, "Processing error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs in this order: alarm, receiver, order listener, print handler, wake lock,
        // then Wi-Fi lock.
        super.onDestroy();
        Log.d(TAG, "🛑 Service onDestroy - Cleaning up and restarting...");

        // Stop alarm sound
        stopAlarmSound();

        // Unregister stop alarm receiver
        if (stopAlarmReceiver != null) {
            try {
                // Unregister errors are ignored so the rest of the cleanup still runs.
                unregisterReceiver(stopAlarmReceiver);
            } catch (Exception ignored) {
            }
        }

        // Stop new order listener
        stopNewOrderListener();

        // Stop print job handler
        if (printJobHandler != null) {
            Log.d(TAG, "🛑 Stopping print job handler...");
            printJobHandler.stop();
            printJobHandler = null;
        }

        // Release WakeLock
        releaseWakeLock();

        // Release print locks (WifiLock)
        releasePrintLocks();
        // Nulled after release, so a later acquirePrintLocks call on this instance does nothing.
        wifiLock = null;

        // Only restart service if user is still logged in
        SharedPreferences sharedPref = getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        String savedEmail = sharedPref.getString("userEmail", null);

        // A restart happens only when a non-empty userEmail is saved in AtposPrefs; the current
        // restaurantId goes with it so the new instance's onStartCommand applies it if its
        // preferences differ.
        if (savedEmail != null && !savedEmail.isEmpty()) {
            // User is logged in, restart service as safety measure
            Intent restartIntent = new Intent(this, PrinterForegroundService.class);
            restartIntent.putExtra("restaurantId", restaurantId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, a service started this way must call startForeground, which
                // onCreate does.
                startForegroundService(restartIntent);
            } else {
                startService(restartIntent);
            }
            Log.d(TAG, "🔄 Service restart initiated");
        } else {
            // User logged out, don't restart
            Log.d(TAG, "🛑 Service NOT restarting (user logged out)");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts unconditionally, without onDestroy's login check.
        super.onTaskRemoved(rootIntent);
        // Restart service when user swipes app from recent apps
        Log.d(TAG, "🛑 onTaskRemoved - App swiped away, restarting service...");

        Intent restartIntent = new Intent(this, PrinterForegroundService.class);
        // If the service is still running, the same id reaches onStartCommand and the handler is
        // left as it is.
        restartIntent.putExtra("restaurantId", restaurantId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartIntent);
        } else {
            startService(restartIntent);
        }
        Log.d(TAG, "🔄 Service restart initiated after task removal");
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Not binding to this service
        return null;
    }

    // ==================== Helper Methods ====================

    private void createNotificationChannel() {
        // Channels exist only on Android 8 and later; on older releases the builders' channel ids
        // are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Low importance keeps the ongoing status notification quiet.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Printer Service Channel",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Channel for printer service notifications");
                manager.createNotificationChannel(channel);

                // High-priority channel for new order alerts
                NotificationChannel newOrderChannel = new NotificationChannel(
                        NEW_ORDER_CHANNEL_ID,
                        "New Order Alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                // High importance lets the alert channel show heads-up and full-screen alerts.
                newOrderChannel.setDescription("Popup when new online order arrives");
                newOrderChannel.setBypassDnd(true);
                newOrderChannel.enableVibration(true);
                // Starts at once and vibrates three times for 500 ms each, with 200 ms pauses
                // between.
                newOrderChannel.setVibrationPattern(new long[] { 0, 500, 200, 500, 200, 500 });

                // Set custom notification sound from raw resource
                android.net.Uri soundUri = android.net.Uri.parse(
                        "android.resource://" + getPackageName() + "/" + R.raw.order);
                // The channel sound plays on the alarm stream, like the MediaPlayer alerts.
                AudioAttributes audioAttr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // The channel uses the "order" resource, while the looped alarm plays
                // "online_order".
                newOrderChannel.setSound(soundUri, audioAttr);

                // Once a channel exists, the app can no longer change its sound, vibration or
                // importance by calling this again.
                manager.createNotificationChannel(newOrderChannel);
            }
        }
    }

    // ==================== WakeLock & WifiLock Management ====================

    /**
     * Acquire PARTIAL_WAKE_LOCK to keep CPU running when screen is off
     * Reference counting is disabled; the lock is acquired with a timeout
     */
    private void acquireWakeLock() {
        // Called once from onCreate; any error is only logged and the service runs without the
        // lock.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Use PARTIAL_WAKE_LOCK to keep CPU running even when screen is off
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "ATPOS:PrinterServiceWakeLock");

                // Disable reference counting to allow repeated acquire/release without
                // conflicts
                wakeLock.setReferenceCounted(false);

                // Acquire with timeout 10 phút
                long timeout = 10 * 60 * 1000L; // 10 minutes
                // 10 × 60 × 1000 = 600000 ms; the lock lapses on its own ten minutes after
                // onCreate, and the log shows 600s.
                wakeLock.acquire(timeout);

                Log.d(TAG, "✅ WakeLock acquired (timeout " + (timeout / 1000) + "s)");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error acquiring WakeLock", e);
        }
    }

    /**
     * Create WifiLock to keep Wi-Fi active
     */
    private void createWifiLock() {
        try {
            // Obtained from the application context.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // High-performance mode keeps Wi-Fi active at full power while held.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ATPOS:PrinterWifiLock");
                // Not reference counted, so the isHeld checks below are enough to pair acquire and
                // release.
                wifiLock.setReferenceCounted(false);
                Log.d(TAG, "✅ WifiLock created");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating WifiLock", e);
        }
    }

    /**
     * Acquire Wi-Fi lock only. PARTIAL_WAKE_LOCK is acquired separately by
     * acquireWakeLock()
     */
    private void acquirePrintLocks() {
        try {
            // Only acquire WifiLock if not already held
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d(TAG, "✅ WifiLock acquired for print");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring print locks", e);
        }
    }

    /**
     * Release Wi-Fi lock only
     */
    private void releasePrintLocks() {
        try {
            // Only release WifiLock if held
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.d(TAG, "✅ WifiLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing print locks", e);
        }
    }

    /**
     * Release WakeLock
     */
    private void releaseWakeLock() {
        try {
            // After the ten-minute timeout, isHeld is false and no release is attempted.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "✅ WakeLock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error releasing WakeLock", e);
        }
    }

    /** Key để nhận diện máy in (cùng 1 máy thì cùng key). */
    private static String toPrinterKey(String connectionType, String printerIP, String bluetoothAddress) {
        // A Bluetooth key is trimmed and upper-cased, so two spellings of the same address differ
        // only by case and match; a Bluetooth setting with an empty address falls through to the
        // LAN key.
        if ("Bluetooth".equals(connectionType) && bluetoothAddress != null && !bluetoothAddress.isEmpty()) {
            return "BT:" + bluetoothAddress.trim().toUpperCase();
        }
        if (printerIP != null && !printerIP.isEmpty()) {
            // A LAN key is trimmed only; the port is not part of it.
            return "LAN:" + printerIP.trim();
        }
        // Jobs with neither an address nor an IP share this key and throttle one another.
        return "unknown";
    }

    /** Đảm bảo ít nhất 500ms giữa hai lần in lên cùng một máy in. */
    private static void throttleSamePrinter(String printerKey) {
        // A printer with no earlier success does not wait.
        Long last = lastPrintTimeByPrinter.get(printerKey);
        if (last == null) return;
        long now = System.currentTimeMillis();
        long elapsed = now - last;
        // Example: last = 1000, now = 1300, so elapsed = 300 and the thread sleeps 200 ms. If the
        // clock moved backwards, elapsed is negative and the sleep is longer than 500 ms.
        if (elapsed < DELAY_SAME_PRINTER_MS) {
            long sleepMs = DELAY_SAME_PRINTER_MS - elapsed;
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and the print goes ahead.
                Thread.currentThread().interrupt();
                Log.w(TAG, "Throttle sleep interrupted");
            }
        }
    }

    /**
     * Broadcast log message via LocalBroadcastManager
     */
    private void broadcastLog(String message) {
        // Written to logcat first, so the message is kept even when the broadcast fails.
        Log.d(TAG, message);
        try {
            Intent intent = new Intent(ACTION_LOG_UPDATE);
            intent.putExtra(EXTRA_LOG_MESSAGE, message);
            // Local broadcasts reach only receivers inside this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error broadcasting log", e);
        }
    }

    /**
     * Render sparse printData → base64 image
     */
    @SuppressWarnings("unchecked")
    private String renderFromPrintData(Map<String, Object> pd, String paperSize) {
        // safeString returns "" for missing keys, so every text field passed to the renderer is
        // non-null.
        String orderCode = safeString(pd, "orderCode");
        String customerName = safeString(pd, "customerName");
        String customerEmail = safeString(pd, "customerEmail");
        String customerPhone = safeString(pd, "customerPhone");
        String pickupTime = safeString(pd, "pickupTime");
        String pickupDate = safeString(pd, "pickupDate");
        String paymentMethod = safeString(pd, "paymentMethod");
        // Ưu tiên orderNotes, fallback deliveryNotes
        String deliveryNotes = safeString(pd, "orderNotes");
        // orderNotes wins when present; deliveryNotes is used only when orderNotes is missing or
        // empty.
        if (deliveryNotes.isEmpty()) deliveryNotes = safeString(pd, "deliveryNotes");
        Log.d(TAG, "📋 [RENDER] pickupDate raw=" + pd.get("pickupDate")
                + " class=" + (pd.get("pickupDate") != null ? pd.get("pickupDate").getClass().getSimpleName() : "null")
                + " pickupTime raw=" + pd.get("pickupTime")
                + " class=" + (pd.get("pickupTime") != null ? pd.get("pickupTime").getClass().getSimpleName() : "null"));
        // Logs the converted values after the raw ones, showing how safeString turned them into
        // text.
        Log.d(TAG, "📋 [RENDER] pickupDate=" + pickupDate + " pickupTime=" + pickupTime);

        // Parse items
        List<Map<String, Object>> rawItems = (List<Map<String, Object>>) pd.get("items");
        // A non-list "items" value throws ClassCastException, which processPrintJob reports as
        // RENDER_ERROR.
        List<KitchenReceiptRenderer.OrderItem> items = KitchenReceiptRenderer.parseItems(rawItems);

        // The literal arguments "", true, 0 and "staff" are the same for every job rendered here.
        Bitmap bmp = KitchenReceiptRenderer.render(
                orderCode, "", items, paperSize, true, 0, "staff", deliveryNotes,
                customerName, customerEmail, customerPhone,
                pickupDate, pickupTime, paymentMethod);
        String base64 = KitchenReceiptRenderer.bitmapToBase64(bmp);
        // The bitmap is recycled right after encoding to free its pixel memory; it must not be
        // used after this call.
        bmp.recycle();
        return base64;
    }

    private static String safeString(Map<String, Object> m, String key) {
        // Nulls become "", and strings pass through unchanged.
        Object v = m.get(key);
        if (v == null) return "";
        if (v instanceof String) return (String) v;
        // Timestamps and Dates are formatted as "yyyy/MM/dd HH:mm" in the device's default time
        // zone.
        if (v instanceof com.google.firebase.Timestamp) {
            java.util.Date d = ((com.google.firebase.Timestamp) v).toDate();
            return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.JAPAN).format(d);
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.JAPAN).format(v);
        }
        // Any other value uses its toString, so a Long 15 becomes "15".
        return String.valueOf(v);
    }

    private Notification buildNotification(String text) {
        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        // Tapping the ongoing notification opens WebViewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user cannot swipe away the foreground status.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ATPOS Printer")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting under the foreground id updates the existing notification in place.
            manager.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }
}
