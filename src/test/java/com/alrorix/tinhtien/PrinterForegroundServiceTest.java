package com.alrorix.tinhtien;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import stubs.LanPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterForegroundServiceTest {
    private static final String JOBS = "restaurants/r1/printJobsOnlineOrder/";
    private static final String ORDERS = "restaurants/r1/onlineOrders/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences printerPrefs;
    private SharedPreferences loginPrefs;
    private LanPrinter receipt;
    private LanPrinter label;
    private ServiceController<PrinterForegroundService> service;
    private int seconds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestEnv.useDocumentFolder(tmp.newFolder("documents"));
        receipt = new LanPrinter("127.0.0.1", 0, tmp.newFolder());
        label = new LanPrinter("127.0.0.2", 0, tmp.newFolder());
        printerPrefs = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        printerPrefs.edit().putString("receiptIP", "127.0.0.1").putInt("receiptPort", receipt.port())
                .putString("labelIP", "127.0.0.2").putInt("labelPort", label.port()).apply();
        loginPrefs = app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        loginPrefs.edit().putString("restaurantId", "r1").apply();
    }

    @After
    public void tearDown() throws Exception {
        loginPrefs.edit().remove("userEmail").apply();
        if (service != null) {
            service.destroy();
        }
        receipt.close();
        label.close();
    }

    private void start() {
        service = Robolectric.buildService(PrinterForegroundService.class).create();
    }

    /** A pending job (or order) document with the given extra fields; createdAt keeps the write order. */
    private void write(String path, String fields) throws Exception {
        TestEnv.writeDoc(path, "{\"status\":\"pending\",\"createdAt\":{\"__timestamp__\":\"2026-12-17T10:00:"
                + String.format("%02d", seconds++) + "Z\"}," + fields + "}");
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void receiptJobIsClaimedPrintedAndDeletedAndARefusedOneMarkedFailed() throws Exception {
        write(JOBS + "j1", "\"type\":\"receipt\",\"imageBase64\":\"" + TestEnv.pngBase64(8, 1, 0, 0) + "\"");
        start();
        TestEnv.waitFor("j1 printed and deleted", () -> receipt.jobs().length == 1 && docGone(JOBS + "j1"), 15000);
        assertArrayEquals(new PrinterService(app, null).convertPngToEscPosRaster(TestEnv.png(8, 1, 0, 0), false, true),
                read(receipt.jobs()[0]));

        printerPrefs.edit().putInt("receiptPort", TestEnv.closedPort()).apply();
        write(JOBS + "j2", "\"type\":\"receipt\",\"imageBase64\":\"" + TestEnv.pngBase64(8, 1) + "\"");
        TestEnv.waitFor("j2 failed", () -> status(JOBS + "j2").equals("failed"), 15000);
        JSONObject failed = new JSONObject(TestEnv.readDoc(JOBS + "j2"));
        assertEquals(1, failed.getInt("retryCount"));
        assertTrue(failed.getString("lastError"), failed.getString("lastError").startsWith("LAN_ERROR"));
        assertEquals(1, receipt.jobs().length);
    }

    @Test
    public void dataReceiptIsRenderedOnTheDevice() throws Exception {
        write(JOBS + "d1", "\"type\":\"receipt\",\"format\":\"data\",\"printData\":{\"orderCode\":\"A001\","
                + "\"customerName\":\"Tanaka\",\"items\":[{\"name\":\"Phở bò\",\"quantity\":2,\"price\":1200}]}");
        start();
        TestEnv.waitFor("rendered receipt", () -> receipt.jobs().length == 1, 15000);
        byte[] bytes = read(receipt.jobs()[0]);
        assertEquals("\u001b@\u001dv0\u0000\u0048\u0000", TestEnv.ascii(bytes).substring(0, 8)); // 80 mm: 72 bytes a row
        int dark = 0;
        for (int i = 10; i < bytes.length - 12; i++) {
            dark += Integer.bitCount(bytes[i] & 0xFF);
        }
        assertTrue("dark dots: " + dark, dark > 1000);
    }

    @Test
    public void labelImagesPrintAsTsplAndChunksPrintInIndexOrder() throws Exception {
        write(JOBS + "l1", "\"type\":\"label\",\"images\":[\"" + TestEnv.pngBase64(16, 8) + "\",\""
                + TestEnv.pngBase64(16, 8, 1, 1) + "\"]");
        int[] indexOrder = { 2, 0, 1 };
        for (int index : indexOrder) {
            write(JOBS + "c" + index, "\"type\":\"receipt\",\"chunkGroupId\":\"g1\",\"chunkCount\":3,\"chunkIndex\":" + index
                    + ",\"imageBase64\":\"" + TestEnv.pngBase64(8 * (index + 1), 1) + "\"");
        }
        start();
        TestEnv.waitFor("labels and chunks", () -> label.jobs().length == 2 && receipt.jobs().length == 3, 20000);
        for (File job : label.jobs()) {
            String program = TestEnv.ascii(read(job));
            assertTrue(program, program.startsWith("SIZE 50 mm,30 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,50,240,0,"));
            assertTrue(program.endsWith("PRINT 1,1\r\n")); // labels are not cut unless the job says so
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("chunk " + i, i + 1, read(receipt.jobs()[i])[6]); // bytes a row grow with chunkIndex
        }
    }

    @Test
    public void disabledReceiptPrinterSkipsTheJob() throws Exception {
        printerPrefs.edit().putBoolean("receiptEnabled", false).apply();
        write(JOBS + "s1", "\"type\":\"receipt\",\"imageBase64\":\"" + TestEnv.pngBase64(8, 1) + "\"");
        start();
        TestEnv.waitFor("skipped job deleted", () -> docGone(JOBS + "s1"), 15000);
        assertEquals(0, receipt.jobs().length);
    }

    @Test
    public void newOrderStartsThePopupOrWithSkipConfirmPrintsIt() throws Exception {
        write(ORDERS + "o1", "\"orderCode\":\"OLD\"");
        start();
        Thread.sleep(1500); // the listener's first snapshot
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("orders present at start only seed", shadowOf(app).getNextStartedActivity());

        write(ORDERS + "o2", "\"orderCode\":\"W-2\",\"customerName\":\"Sato\",\"totalAmount\":1500");
        Intent[] popup = { null };
        TestEnv.waitFor("popup", () -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        assertEquals(NewOrderPopupActivity.class.getName(), popup[0].getComponent().getClassName());
        assertEquals("o2", popup[0].getStringExtra("orderId"));
        assertEquals("r1", popup[0].getStringExtra("restaurantId"));
        assertEquals("W-2", popup[0].getStringExtra("orderCode"));
        assertEquals("Sato", popup[0].getStringExtra("customerName"));
        assertEquals(1500.0, popup[0].getDoubleExtra("totalAmount", 0), 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1002).fullScreenIntent);

        write(ORDERS + "o4", "\"orderCode\":\"W-4\"");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("one popup at a time", shadowOf(app).getNextStartedActivity());
        PrinterForegroundService.onPopupDismissed();
        TestEnv.waitFor("the waiting order's popup", () -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        assertEquals("o4", popup[0].getStringExtra("orderId"));

        PrinterForegroundService.onPopupDismissed();
        printerPrefs.edit().putBoolean("skipConfirmPopup", true).apply();
        write(ORDERS + "o3", "\"orderCode\":\"W-3\",\"items\":[{\"name\":\"Bánh mì\",\"quantity\":1,\"price\":600}]");
        write(ORDERS + "o5", "\"orderCode\":\"W-5\",\"items\":[{\"name\":\"Phở\",\"quantity\":1,\"price\":900}]");
        TestEnv.waitFor("both auto-confirmed and printed", () -> status(ORDERS + "o3").equals("confirmed")
                && status(ORDERS + "o5").equals("confirmed") && receipt.jobs().length == 2, 20000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aChunkWhosePrintGivesNoResultFailsWithTheChunksAfterIt() throws Exception {
        for (int index = 0; index < 3; index++) {
            write(JOBS + "c" + index, "\"type\":\"receipt\",\"chunkGroupId\":\"g1\",\"chunkCount\":3,\"chunkIndex\":" + index);
        }
        SimplePrintJobHandler handler = new SimplePrintJobHandler("r1", "device-1", "printJobsOnlineOrder",
                (jobId, data) -> data.chunkIndex == 0 ? new SimplePrintJobHandler.PrintResult(true, null) : null, null);
        handler.start();
        try {
            TestEnv.waitFor("chunks 1 and 2 failed", () -> docGone(JOBS + "c0")
                    && status(JOBS + "c1").equals("failed") && status(JOBS + "c2").equals("failed"), 15000);
        } finally {
            handler.stop();
        }
    }

    @Test
    public void newRestaurantRestartsTheHandlerAndDestroyRestartsWhileSignedIn() throws Exception {
        start();
        service.withIntent(new Intent(app, PrinterForegroundService.class).putExtra("restaurantId", "r2"))
                .startCommand(0, 2);
        TestEnv.writeDoc("restaurants/r2/printJobsOnlineOrder/r2job", "{\"status\":\"pending\",\"type\":\"receipt\","
                + "\"createdAt\":{\"__timestamp__\":\"2026-12-17T10:00:00Z\"},\"imageBase64\":\"" + TestEnv.pngBase64(8, 1) + "\"}");
        TestEnv.waitFor("job of the new restaurant", () -> receipt.jobs().length == 1
                && docGone("restaurants/r2/printJobsOnlineOrder/r2job"), 15000);

        service.get().onTaskRemoved(new Intent());
        assertEquals("r2", shadowOf(app).getNextStartedService().getStringExtra("restaurantId"));

        loginPrefs.edit().putString("userEmail", "owner@example.com").apply();
        service.destroy();
        service = null;
        assertEquals("r2", shadowOf(app).getNextStartedService().getStringExtra("restaurantId"));

        loginPrefs.edit().remove("userEmail").apply();
        start();
        service.destroy();
        service = null;
        assertNull("not restarted after logout", shadowOf(app).getNextStartedService());
    }

    private static boolean docGone(String path) {
        try {
            return TestEnv.readDoc(path) == null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String status(String path) {
        try {
            String json = TestEnv.readDoc(path);
            return json == null ? "" : new JSONObject(json).optString("status");
        } catch (Exception e) {
            return "";
        }
    }
}
