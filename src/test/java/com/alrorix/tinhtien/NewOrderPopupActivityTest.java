/*
 * Drives NewOrderPopupActivity under Robolectric against a pending order document written into a
 * temporary document folder, opening it with the same intent extras each time. The splash shows
 * the order code, and a tap on it reveals the details read from the document. The confirm button
 * stores the status, queues a receipt job and sends the confirmation broadcast. The cancel dialog
 * demands a reason before it stores three reason texts and a message. An intent without an order
 * id closes the activity at once.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewOrderPopupActivityTest {
    /**
     * Path of the order document, relative to the temporary folder; the intent extras in open()
     * point at the same restaurant and order ids.
     */
    private static final String ORDER = "restaurants/r1/onlineOrders/o1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // the splash pulses until dismissed: frames run only as waitFor moves the clock, so idle() ends
        ShadowChoreographer.setPaused(true);
        TestEnv.useDocumentFolder(tmp.getRoot());
        // Every optional field is filled, so each detail section should be visible. The item has
        // one option and one topping with its own quantity, which gives the three item lines
        // checked below.
        TestEnv.writeDoc(ORDER, "{\"status\":\"pending\",\"orderCode\":\"W-12\",\"customerName\":\"Sato\","
                + "\"customerPhone\":\"090-1234\",\"customerEmail\":\"sato@example.com\",\"paymentMethod\":\"Cash\","
                + "\"pickupTime\":\"2026-12-17T03:30:00.000Z\",\"orderNotes\":\"Ít cay\",\"createdAt\":{\"__timestamp__\":\"2026-12-17T01:00:00Z\"},"
                + "\"items\":[{\"name\":\"Phở\",\"quantity\":2,\"price\":1200,"
                + "\"selectedOptions\":[{\"optionName\":\"Lớn\"}],\"selectedToppings\":[{\"name\":\"Trứng\",\"quantity\":3}]}]}");
    }

    private NewOrderPopupActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderPopupActivity.class)
                .putExtra("orderId", "o1").putExtra("restaurantId", "r1").putExtra("orderCode", "W-12")
                .putExtra("customerName", "Sato").putExtra("totalAmount", 2400.0);
        // setup() runs the activity through its whole start-up lifecycle, so the splash is already
        // laid out when the test reads it.
        return Robolectric.buildActivity(NewOrderPopupActivity.class, intent).setup().get();
    }

    private static String text(NewOrderPopupActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void splashShowsCodeAndTapShowsDetailsFromTheOrder() throws Exception {
        NewOrderPopupActivity popup = open();
        assertEquals("#W-12", text(popup, R.id.tvSplashOrderCode));
        assertEquals(View.GONE, popup.findViewById(R.id.layoutDetail).getVisibility());
        LinearLayout items = popup.findViewById(R.id.layoutItems);
        // The item rows appear only after the order document has been read, so the test waits for
        // the first row before it taps the splash.
        TestEnv.waitFor("order details", () -> items.getChildCount() > 0, 10000);

        popup.findViewById(R.id.layoutSplash).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.layoutSplash).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layoutDetail).getVisibility());
        assertEquals("Sato", text(popup, R.id.tvCustomer));
        // The amount comes from the totalAmount extra, 2400.0, which is shown with a yen sign, a
        // thousands separator and no decimals.
        assertEquals("¥2,400", text(popup, R.id.tvTotal));
        assertEquals("090-1234", text(popup, R.id.tvPhone));
        assertEquals("sato@example.com", text(popup, R.id.tvEmail));
        assertEquals("Cash", text(popup, R.id.tvPayment));
        // The stored pickup time is 03:30 UTC and shows as 12:30, nine hours later, so the display
        // uses a +09:00 zone.
        assertEquals("2026/12/17  12:30", text(popup, R.id.tvPickupTime));
        assertEquals("Ít cay", text(popup, R.id.tvNotes));
        for (int id : new int[] { R.id.layoutPhone, R.id.layoutEmail, R.id.layoutPayment, R.id.layoutPickup, R.id.layoutNotes }) {
            assertEquals(View.VISIBLE, popup.findViewById(id).getVisibility());
        }
        // A row is either a LinearLayout whose first two TextViews are joined, or a plain
        // TextView. For example, the main item gives quantity, " x " and name, as in "2 x Phở".
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            lines.add(row instanceof LinearLayout
                    ? ((TextView) ((LinearLayout) row).getChildAt(0)).getText() + "" + ((TextView) ((LinearLayout) row).getChildAt(1)).getText()
                    : ((TextView) row).getText().toString());
        }
        assertEquals(List.of("2 x Phở", "  + Lớn", "  • 3 x Trứng"), lines);

        // the same instant written with Tokyo's offset shows the same pickup time
        TestEnv.writeDoc(ORDER, TestEnv.readDoc(ORDER).replace("2026-12-17T03:30:00.000Z", "2026-12-17T12:30:00+09:00"));
        NewOrderPopupActivity local = open();
        TestEnv.waitFor("order details", () -> ((LinearLayout) local.findViewById(R.id.layoutItems)).getChildCount() > 0, 10000);
        assertEquals("2026/12/17  12:30", text(local, R.id.tvPickupTime));
    }

    /**
     * Scans every broadcast the shadow application recorded. Both the confirm path and the cancel
     * path are expected to send ACTION_ORDER_CONFIRMED carrying this order id.
     */
    private static boolean broadcastSent() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WebViewActivity.ACTION_ORDER_CONFIRMED.equals(i.getAction())
                    && "o1".equals(i.getStringExtra(WebViewActivity.EXTRA_CONFIRMED_ORDER_ID))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void confirmConfirmsQueuesReceiptBroadcastsAndCloses() throws Exception {
        NewOrderPopupActivity popup = open();
        popup.findViewById(R.id.layoutSplash).performClick();
        popup.findViewById(R.id.btnConfirm).performClick();
        // The activity finishes only after its work is done, so the document and the job folder
        // are checked only once it is finishing.
        TestEnv.waitFor("confirm", popup::isFinishing, 10000);

        assertEquals("confirmed", new JSONObject(TestEnv.readDoc(ORDER)).getString("status"));
        // The queued job is a file in the temporary folder. Exactly one file means the receipt was
        // queued once, with format "data" and the order code inside printData.
        File[] jobs = new File(tmp.getRoot(), "restaurants/r1/printJobsOnlineOrder").listFiles();
        assertEquals(1, jobs.length);
        JSONObject job = new JSONObject(new String(java.nio.file.Files.readAllBytes(jobs[0].toPath()), "UTF-8"));
        assertEquals("receipt", job.getString("type"));
        assertEquals("data", job.getString("format"));
        assertEquals("pending", job.getString("status"));
        assertEquals("W-12", job.getJSONObject("printData").getString("orderCode"));
        assertTrue(broadcastSent());
    }

    @Test
    public void cancelNeedsAReasonThenCancelsWithItsThreeTexts() throws Exception {
        NewOrderPopupActivity popup = open();
        popup.findViewById(R.id.layoutSplash).performClick();
        popup.findViewById(R.id.btnCancel).performClick();
        // With no reason chosen, confirming shows a toast and leaves the dialog open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancelConfirm).performClick();
        assertEquals("理由を選択してください", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.reasonCustomerRequest).performClick();
        ((EditText) dialog.findViewById(R.id.editCancelMessage)).setText("  Xin lỗi  ");
        dialog.findViewById(R.id.btnCancelConfirm).performClick();
        // Runs the work posted to the main looper by the confirm tap before the test starts
        // waiting for the activity to finish.
        shadowOf(Looper.getMainLooper()).idle();
        TestEnv.waitFor("cancel", popup::isFinishing, 10000);

        JSONObject order = new JSONObject(TestEnv.readDoc(ORDER));
        assertEquals("cancelled", order.getString("status"));
        assertEquals("お客様からキャンセルのご連絡がありました", order.getString("cancelReason"));
        assertEquals("Nhận được yêu cầu hủy từ khách hàng", order.getString("cancelReasonVi"));
        assertEquals("Cancellation requested by customer", order.getString("cancelReasonEn"));
        assertEquals("Xin lỗi", order.getString("cancelMessage"));
        assertTrue(broadcastSent());
    }

    @Test
    public void withoutOrderIdClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderPopupActivity.class)
                .putExtra("restaurantId", "r1");
        // No orderId extra, so the activity must already be finishing once setup() returns.
        assertTrue(Robolectric.buildActivity(NewOrderPopupActivity.class, intent).setup().get().isFinishing());
    }
}
