/*
 * Shows a full-screen alert for one new online order and lets staff confirm or cancel it. onCreate
 * reads the order id, restaurant id, code, customer name and total from intent extras, and
 * finishes at once when the order id or restaurant id is missing. A pulsing splash comes first;
 * the first tap or back press hides it, stops the sounds, and reveals a detail view that is filled
 * from the Firestore document restaurants/{restaurantId}/onlineOrders/{orderId}. Confirm calls the
 * confirmOnlineOrder callable with the auto-print preference, and cancel calls cancelOnlineOrder
 * after a reason dialog. On success either path sends a package-scoped broadcast and finishes; on
 * failure it re-enables the buttons. The shared flags isConfirming and splashDismissed gate double
 * taps, the sound loop and the splash animation.
 */
package com.alrorix.tinhtien;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Popup xác nhận đơn hàng online mới.
 * - Hiển thị toàn màn hình với thông tin đơn hàng chi tiết
 * - "確認" → confirmOnlineOrder Cloud Function (kèm cờ auto-print) → broadcast ORDER_CONFIRMED → dismiss
 * - "注文をキャンセル" → dialog chọn lý do → cancelOnlineOrder Cloud Function → dismiss
 */
public class NewOrderPopupActivity extends AppCompatActivity {

    /**
     * Tag used for every Log.e call in this activity.
     */
    private static final String TAG = "NewOrderPopup";

    /**
     * Intent extra keys for launching this popup. The order id and restaurant id are required and
     * onCreate finishes without them; the code, customer name and total are optional.
     */
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_RESTAURANT_ID = "restaurantId";
    public static final String EXTRA_ORDER_CODE = "orderCode";
    public static final String EXTRA_CUSTOMER_NAME = "customerName";
    public static final String EXTRA_TOTAL_AMOUNT = "totalAmount";

    private String orderId;
    private String restaurantId;
    private String orderCode;
    /**
     * Owned by this activity. playSound releases any previous instance before creating a new one,
     * and stopSound stops, releases and nulls it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * While non-null, the completion listener in playSound schedules a replay through it.
     * stopSound clears its pending callbacks and nulls it.
     */
    private Handler soundHandler;
    /**
     * Set when a confirm starts and cleared only when the confirm call fails. It blocks a second
     * confirm tap and stops the sound replay loop.
     */
    private boolean isConfirming = false;
    /**
     * Only ever goes from false to true. Once true it ends the splash pulse loop and the sound
     * replay loop, and it turns both showDetail and back presses into no-ops.
     */
    private boolean splashDismissed = false;

    // ===== Cancel reason options =====
    private static final String[] CANCEL_REASONS = {
            "受取時間が対応できません",
            "一部の商品がご提供できません",
            "注文内容に誤りの可能性があります",
            "不正な注文と判断されました",
            "お客様からキャンセルのご連絡がありました",
            "注文を確認できません",
            "その他"
    };
    /**
     * This array, CANCEL_REASONS and CANCEL_REASONS_EN are parallel, so one index picks the same
     * reason in all three languages. getReasonIndex returns 0 to 6 to match their length of 7, so
     * adding a reason means changing all three arrays and that method together.
     */
    private static final String[] CANCEL_REASONS_VI = {
            "Thời gian nhận hàng không phù hợp",
            "Một số mặt hàng không thể phục vụ",
            "Đơn hàng có thể bị nhầm lẫn",
            "Đơn hàng bị nghi ngờ có mục đích xấu",
            "Nhận được yêu cầu hủy từ khách hàng",
            "Không thể xác nhận đơn hàng",
            "Lý do khác"
    };
    private static final String[] CANCEL_REASONS_EN = {
            "Pickup time is not available",
            "Some items are currently unavailable",
            "Order may contain errors",
            "Order was flagged as suspicious",
            "Cancellation requested by customer",
            "Unable to confirm order",
            "Other reason"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        orderId = intent.getStringExtra(EXTRA_ORDER_ID);
        restaurantId = intent.getStringExtra(EXTRA_RESTAURANT_ID);
        orderCode = intent.getStringExtra(EXTRA_ORDER_CODE);
        String customerName = intent.getStringExtra(EXTRA_CUSTOMER_NAME);
        // A missing total becomes 0, which shows as ¥0.
        double totalAmount = intent.getDoubleExtra(EXTRA_TOTAL_AMOUNT, 0);

        // Checked before setContentView, so a bad launch shows nothing and the lookups below never
        // see a null id.
        if (orderId == null || restaurantId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_new_order_popup);

        // Ẩn ActionBar
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Giữ màn hình sáng + hiện trên màn hình khóa
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // Hiển thị thông tin ban đầu từ intent extras
        String displayCode = orderCode != null ? orderCode : orderId;
        // Both the splash and the header show the order code, or the raw order id when no code was
        // passed.
        TextView tvSplashCode = findViewById(R.id.tvSplashOrderCode);
        TextView tvHeaderCode = findViewById(R.id.tvHeaderOrderCode);
        tvSplashCode.setText("#" + displayCode);
        tvHeaderCode.setText("#" + displayCode);
        ((TextView) findViewById(R.id.tvCustomer)).setText(customerName != null ? customerName : "-");
        ((TextView) findViewById(R.id.tvTotal)).setText("¥" + String.format("%,.0f", totalAmount));

        // Tap vào splash → dismiss splash, hiện detail
        findViewById(R.id.layoutSplash).setOnClickListener(v -> showDetail());

        // Nút xác nhận
        findViewById(R.id.btnConfirm).setOnClickListener(v -> confirmOrder());

        // Nút hủy → dialog lý do
        findViewById(R.id.btnCancel).setOnClickListener(v -> showCancelDialog());

        // Bắt đầu animation splash
        startSplashAnimation();

        // Load chi tiết đơn hàng
        loadOrderDetails();
    }

    /**
     * super.onBackPressed is never called, so the back key cannot finish this activity; it can
     * only do what a tap on the splash does.
     */
    @Override
    public void onBackPressed() {
        // Back không bao giờ đóng popup
        if (splashDismissed) return;
        // Lúc splash còn hiện — chỉ dismiss splash
        showDetail();
    }

    /**
     * Animate splash: phóng to/thu nhỏ liên tục, nhấp tên đơn nhanh hơn.
     */
    private void startSplashAnimation() {
        View tvMessage = findViewById(R.id.tvSplashMessage);
        View tvCode = findViewById(R.id.tvSplashOrderCode);
        View tvHint = findViewById(R.id.tvSplashHint);

        // Pulsing message (scale up/down)
        android.animation.ObjectAnimator scaleX = android.animation.ObjectAnimator.ofFloat(tvMessage, "scaleX", 1f, 1.08f, 1f);
        android.animation.ObjectAnimator scaleY = android.animation.ObjectAnimator.ofFloat(tvMessage, "scaleY", 1f, 1.08f, 1f);
        // The scale animators run as one set. The set restarts itself from onAnimationEnd to loop
        // the pulse, and the loop ends on the first end after splashDismissed turns true.
        android.animation.AnimatorSet pulseSet = new android.animation.AnimatorSet();
        pulseSet.playTogether(scaleX, scaleY);
        pulseSet.setDuration(1500);
        pulseSet.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        pulseSet.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!splashDismissed) pulseSet.start();
            }
        });
        pulseSet.start();

        // Flash order code (alpha pulse)
        android.animation.ObjectAnimator alphaCode = android.animation.ObjectAnimator.ofFloat(tvCode, "alpha", 1f, 0.4f, 1f);
        alphaCode.setDuration(1000);
        // Unlike the pulse, the two alpha flashes loop through a repeat count and are not tied to
        // splashDismissed.
        alphaCode.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        alphaCode.start();

        // Blink hint text
        android.animation.ObjectAnimator alphaHint = android.animation.ObjectAnimator.ofFloat(tvHint, "alpha", 1f, 0.2f, 1f);
        alphaHint.setDuration(2000);
        alphaHint.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        alphaHint.start();
    }

    /**
     * Chuyển từ splash sang detail view, dừng âm thanh.
     */
    private void showDetail() {
        // Makes the switch happen only once, because a tap and a back press both lead here.
        if (splashDismissed) return;
        splashDismissed = true;
        stopSound();
        // The foreground service keeps its own alarm, so it has to be silenced on top of this
        // activity's player.
        PrinterForegroundService.stopAlarm();
        findViewById(R.id.layoutSplash).setVisibility(View.GONE);
        findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
    }

    /**
     * Load chi tiết đơn hàng online từ Firestore.
     */
    private void loadOrderDetails() {
        // Reads the order once. If the read fails or the document is missing, the detail view
        // keeps only what came from the intent extras.
        FirebaseFirestore.getInstance()
                .collection("restaurants").document(restaurantId)
                .collection("onlineOrders").document(orderId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) return;

                    // Phone
                    String phone = doc.getString("customerPhone");
                    // Each optional row below is only ever made visible here, and only for a
                    // non-empty value.
                    if (phone != null && !phone.isEmpty()) {
                        findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvPhone)).setText(phone);
                    }

                    // Email
                    String email = doc.getString("customerEmail");
                    if (email != null && !email.isEmpty()) {
                        findViewById(R.id.layoutEmail).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvEmail)).setText(email);
                    }

                    // Payment method
                    String paymentMethod = doc.getString("paymentMethodName");
                    // Falls back only when paymentMethodName is null. An empty paymentMethodName
                    // skips the fallback and leaves the row hidden.
                    if (paymentMethod == null) paymentMethod = doc.getString("paymentMethod");
                    if (paymentMethod != null && !paymentMethod.isEmpty()) {
                        findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvPayment)).setText(paymentMethod);
                    }

                    // Pickup time — hiển thị giờ JST
                    String pickupTimeRaw = doc.getString("pickupTime");
                    if (pickupTimeRaw != null && !pickupTimeRaw.isEmpty()) {
                        // formatPickupJST returns the raw string when parsing fails, so an
                        // unparsable time is still shown as-is.
                        String formatted = formatPickupJST(pickupTimeRaw);
                        if (!formatted.isEmpty()) {
                            findViewById(R.id.layoutPickup).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tvPickupTime)).setText(formatted);
                        }
                    }

                    // Notes
                    String notes = doc.getString("orderNotes");
                    // Unlike the payment fallback, deliveryNotes is used when orderNotes is null
                    // or empty.
                    if (notes == null || notes.isEmpty()) notes = doc.getString("deliveryNotes");
                    if (notes != null && !notes.isEmpty()) {
                        findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvNotes)).setText(notes);
                    }

                    // Items
                    List<Map<String, Object>> items = (List<Map<String, Object>>) doc.get("items");
                    if (items != null) {
                        LinearLayout layout = findViewById(R.id.layoutItems);
                        // Clears the list before adding rows, so filling it again never duplicates
                        // items.
                        layout.removeAllViews();
                        for (Map<String, Object> item : items) {
                            addItemRow(layout, item);
                        }
                    }
                });
    }

    /**
     * Thêm 1 dòng món vào danh sách.
     */
    private void addItemRow(LinearLayout parent, Map<String, Object> item) {
        String name = (String) item.get("name");
        Object qtyObj = item.get("quantity");
        // Any Number is cut to an int, so 2.0 and 2.7 both give 2. A missing or non-numeric
        // quantity counts as 1.
        int qty = qtyObj instanceof Number ? ((Number) qtyObj).intValue() : 1;

        // Main item row: "1 x フォー"
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // These padding values are raw pixels, not dp.
        row.setPadding(0, 6, 0, 6);

        TextView tvQty = new TextView(this);
        // With the name after it, the row reads like "2 x ramen".
        tvQty.setText(qty + " x ");
        tvQty.setTextSize(15);
        tvQty.setTextColor(0xFF1976D2);
        tvQty.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(tvQty);

        TextView tvName = new TextView(this);
        tvName.setText(name != null ? name : "");
        tvName.setTextSize(15);
        tvName.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(tvName);

        parent.addView(row);

        // Options
        List<Map<String, Object>> options = (List<Map<String, Object>>) item.get("selectedOptions");
        if (options != null) {
            for (Map<String, Object> opt : options) {
                String optName = (String) opt.get("optionName");
                // Uses optionName first and then name. Options with neither are skipped.
                if (optName == null) optName = (String) opt.get("name");
                if (optName != null) {
                    TextView tvOpt = new TextView(this);
                    tvOpt.setText("  + " + optName);
                    tvOpt.setTextSize(13);
                    tvOpt.setTextColor(0xFF666666);
                    tvOpt.setPadding(24, 0, 0, 2);
                    parent.addView(tvOpt);
                }
            }
        }

        // Toppings
        List<Map<String, Object>> toppings = (List<Map<String, Object>>) item.get("selectedToppings");
        if (toppings != null) {
            for (Map<String, Object> topping : toppings) {
                String tName = (String) topping.get("name");
                Object tQtyObj = topping.get("quantity");
                // Same quantity rule as the item itself, giving lines like "  • 2 x cheese".
                int tQty = tQtyObj instanceof Number ? ((Number) tQtyObj).intValue() : 1;
                if (tName != null) {
                    TextView tvTopping = new TextView(this);
                    tvTopping.setText("  • " + tQty + " x " + tName);
                    tvTopping.setTextSize(13);
                    tvTopping.setTextColor(0xFF666666);
                    tvTopping.setPadding(24, 0, 0, 2);
                    parent.addView(tvTopping);
                }
            }
        }
    }

    /**
     * Chuyển đổi ISO date string sang giờ JST (Asia/Tokyo).
     */
    private String formatPickupJST(String isoDate) {
        // Any parse or format failure lands in the catch, which returns the input unchanged.
        try {
            SimpleDateFormat inputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            inputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Remove milliseconds; a Z or an offset such as +09:00 is read, and a time without
            // either is taken as UTC
            String clean = isoDate.replaceAll("\\.\\d+", "");
            // Only a trailing Z or a colon offset counts. An offset like +0900 gets a Z appended,
            // the parse then throws, and the raw input is returned.
            if (!clean.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) clean += "Z";
            Date date = inputFmt.parse(clean);
            if (date == null) return isoDate;
            // Prints the date and the time with two spaces between them, in Tokyo time whatever
            // the device zone.
            SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.JAPAN);
            outputFmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            return outputFmt.format(date);
        } catch (Exception e) {
            return isoDate;
        }
    }

    /**
     * Phát âm thanh alarm lặp lại.
     */
    private void playSound() {
        // Any failure to create or start the player is only logged, so the popup still works
        // without sound.
        try {
            if (mediaPlayer != null) {
                try { mediaPlayer.release(); } catch (Exception ignored) {}
            }

            // MediaPlayer.create returns null when the resource cannot be prepared, and in that
            // case nothing plays.
            mediaPlayer = MediaPlayer.create(this, R.raw.online_order);
            if (mediaPlayer != null) {
                // The alarm usage routes playback to the alarm stream, so media volume and silent
                // mode for media do not mute it.
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    // Raises the device's alarm stream to its maximum. Nothing here restores the
                    // old volume.
                    am.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
                }

                mediaPlayer.setOnCompletionListener(mp -> {
                    // Replays 500 ms after each play ends, but only while a handler exists, no
                    // confirm is running, and the splash is still up.
                    if (soundHandler != null && !isConfirming && !splashDismissed) {
                        soundHandler.postDelayed(this::playSound, 500);
                    }
                });

                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing sound", e);
        }
    }

    /**
     * Dừng âm thanh hoàn toàn.
     */
    private void stopSound() {
        if (soundHandler != null) {
            // A null token removes every pending replay. Nulling the handler then stops any
            // completion that is still in flight from scheduling another.
            soundHandler.removeCallbacksAndMessages(null);
            soundHandler = null;
        }
        if (mediaPlayer != null) {
            try {
                // Errors from stop or release, such as a player in the wrong state, are swallowed
                // so that the reference is still cleared.
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }

    /**
     * Xử lý xác nhận đơn hàng: confirmOnlineOrder → broadcast → dismiss.
     */
    private void confirmOrder() {
        // Ignores taps while a confirm call is running. The flag is reset only by the failure
        // path.
        if (isConfirming) return;
        isConfirming = true;

        // Silences the sounds before the network call, because the reply can take a while.
        stopSound();
        PrinterForegroundService.stopAlarm();

        Button btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setEnabled(false);
        btnConfirm.setText("処理中...");
        findViewById(R.id.btnCancel).setEnabled(false);

        SharedPreferences prefs = getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        // If the setting was never saved, auto-print counts as on.
        boolean autoPrint = prefs.getBoolean("autoPrintOnConfirm", true);

        Map<String, Object> data = new HashMap<>();
        data.put("orderId", orderId);
        data.put("restaurantId", restaurantId);
        data.put("autoPrint", autoPrint);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("confirmOnlineOrder")
                .call(data)
                .addOnSuccessListener(result -> {
                    Intent broadcastIntent = new Intent(WebViewActivity.ACTION_ORDER_CONFIRMED);
                    broadcastIntent.putExtra(WebViewActivity.EXTRA_CONFIRMED_ORDER_ID, orderId);
                    // setPackage keeps the broadcast inside this app, where a receiver can match
                    // it by order id.
                    broadcastIntent.setPackage(getPackageName());
                    sendBroadcast(broadcastIntent);

                    String msg = autoPrint ? "✅ 印刷送信済み" : "✅ 注文確認済み";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ confirmOnlineOrder failed", e);
                    Toast.makeText(this, "エラー: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // Restores both buttons and the label so the user can retry confirming or
                    // choose cancel instead.
                    isConfirming = false;
                    btnConfirm.setEnabled(true);
                    btnConfirm.setText("確認");
                    findViewById(R.id.btnCancel).setEnabled(true);
                });
    }

    /**
     * Hiện dialog chọn lý do hủy đơn hàng.
     */
    private void showCancelDialog() {
        // Inflated with no parent, because the AlertDialog takes the view through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_cancel_order, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroupReason);
        android.widget.EditText editMessage = dialogView.findViewById(R.id.editCancelMessage);

        dialogView.findViewById(R.id.btnCancelDismiss).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btnCancelConfirm).setOnClickListener(v -> {
            int checkedId = radioGroup.getCheckedRadioButtonId();
            // -1 means no radio button is checked, so the dialog stays open until a reason is
            // picked.
            if (checkedId == -1) {
                Toast.makeText(this, "理由を選択してください", Toast.LENGTH_SHORT).show();
                return;
            }

            // Any id not matched in getReasonIndex maps to the last entry, the "other" reason.
            int reasonIndex = getReasonIndex(checkedId);
            String reason = CANCEL_REASONS[reasonIndex];
            String reasonVi = CANCEL_REASONS_VI[reasonIndex];
            String reasonEn = CANCEL_REASONS_EN[reasonIndex];
            // The free-text message is trimmed and can be sent as an empty string.
            String message = editMessage.getText() != null ? editMessage.getText().toString().trim() : "";

            // The dialog closes before the call, so only the popup's buttons show progress.
            dialog.dismiss();
            executeCancelOrder(reason, reasonVi, reasonEn, message);
        });

        dialog.show();
    }

    private int getReasonIndex(int radioId) {
        if (radioId == R.id.reasonPickupTime) return 0;
        if (radioId == R.id.reasonItemUnavailable) return 1;
        if (radioId == R.id.reasonOrderMistake) return 2;
        if (radioId == R.id.reasonSuspicious) return 3;
        if (radioId == R.id.reasonCustomerRequest) return 4;
        if (radioId == R.id.reasonCannotConfirm) return 5;
        return 6; // その他
    }

    /**
     * Gọi Cloud Function cancelOnlineOrder.
     */
    private void executeCancelOrder(String reason, String reasonVi, String reasonEn, String message) {
        // isConfirming is not set here. Instead, disabling both buttons keeps a confirm from
        // starting while the cancel is in flight.
        Button btnConfirm = findViewById(R.id.btnConfirm);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnConfirm.setEnabled(false);
        btnCancel.setEnabled(false);
        btnCancel.setText("処理中...");

        Map<String, Object> data = new HashMap<>();
        data.put("orderId", orderId);
        data.put("restaurantId", restaurantId);
        data.put("cancelReason", reason);
        data.put("cancelReasonVi", reasonVi);
        data.put("cancelReasonEn", reasonEn);
        data.put("cancelMessage", message);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("cancelOnlineOrder")
                .call(data)
                .addOnSuccessListener(result -> {
                    Toast.makeText(this, "注文がキャンセルされました", Toast.LENGTH_SHORT).show();
                    // Sends the same action and extra as a successful confirm, carrying the
                    // cancelled order's id.
                    Intent broadcastIntent = new Intent(WebViewActivity.ACTION_ORDER_CONFIRMED);
                    broadcastIntent.putExtra(WebViewActivity.EXTRA_CONFIRMED_ORDER_ID, orderId);
                    broadcastIntent.setPackage(getPackageName());
                    sendBroadcast(broadcastIntent);
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ cancelOnlineOrder failed", e);
                    Toast.makeText(this, "エラー: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // On failure both buttons come back and the cancel label is restored for a
                    // retry.
                    btnConfirm.setEnabled(true);
                    btnCancel.setEnabled(true);
                    btnCancel.setText("注文をキャンセル");
                });
    }

    @Override
    protected void onDestroy() {
        // Stops the sounds and notifies the service however the activity ends, whether by confirm,
        // cancel or the system.
        super.onDestroy();
        stopSound();
        PrinterForegroundService.stopAlarm();
        PrinterForegroundService.onPopupDismissed();
    }
}
