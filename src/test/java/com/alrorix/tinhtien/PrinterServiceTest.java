/*
 * Checks the bytes PrinterService builds for ESC/POS receipts and how they change with the
 * switches stored in the "printer_settings" preferences. It also checks that LAN printing picks
 * the address saved for a job's type, and that a refused connection reports LAN_ERROR. Label
 * printing through TSPLLabelService produces TSPL text programs. Bluetooth printing writes its
 * bytes to the RFCOMM socket, or fails when the adapter is off. LanPrinter stubs listen on a free
 * port and keep each print they receive as a file, which the tests read back with jobs().
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.LanPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private PrinterService printer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        // The message listener ignores its messages; results are read through the print callbacks
        // instead.
        printer = new PrinterService(app, message -> { });
    }

    /**
     * Lets byte values be written as ints; values above 127 keep only their low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void pngBecomesRasterWithFeedCutAndBeep() {
        byte[] png = TestEnv.png(16, 2, 0, 0, 9, 1);
        // GS v 0 with mode 0, 2 bytes a row (16 dots / 8) and 2 rows. Pixel (0,0) is bit 7 of row
        // 0's first byte, giving 0x80. Pixel (9,1) is bit 6 of row 1's second byte, giving 0x40.
        byte[] image = bytes(0x1D, 'v', '0', 0, 2, 0, 2, 0, 0x80, 0x00, 0x00, 0x40);
        assertArrayEquals(concat(bytes(0x1B, '@'), image, bytes(0x1B, 'd', 4, 0x1D, 'V', 66, 0, 0x1B, 'B', 3, 2)),
                printer.convertPngToEscPosRaster(png, false, true));
        // With the last argument false, only the GS V 66 0 cut is dropped; the feed and the beep
        // stay.
        assertArrayEquals(concat(bytes(0x1B, '@'), image, bytes(0x1B, 'd', 4, 0x1B, 'B', 3, 2)),
                printer.convertPngToEscPosRaster(png, false, false));
    }

    @Test
    public void commonSwitchesChangeTheBytes() {
        prefs.edit().putBoolean("printBeep", false).putBoolean("autoOpenCashDrawer", true)
                .putBoolean("reversePrintDirection", true).putBoolean("autoCut", false).apply();
        // Byte math for the turned dots: (6,0) is bit 1 of row 0's first byte, giving 0x02. (15,1)
        // is bit 0 of row 1's second byte, giving 0x01.
        byte[] png = TestEnv.png(16, 2, 0, 0, 9, 1);
        // turned by 180°: (0,0) -> (15,1) and (9,1) -> (6,0); no cut, no beep, drawer kick first
        assertArrayEquals(concat(bytes(0x1B, '@', 0x1B, 'p', 0, 25, 250),
                        bytes(0x1D, 'v', '0', 0, 2, 0, 2, 0, 0x02, 0x00, 0x00, 0x01), bytes(0x1B, 'd', 4)),
                printer.convertPngToEscPosRaster(png, false, true));
    }

    @Test
    public void refusedConnectionCallsBackFalse() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays carry the callback's results out of the lambda, which may run on
        // another thread; the latch orders the reads after the writes.
        boolean[] ok = { true };
        String[] error = { null };
        printer.printImageRaster("127.0.0.1", TestEnv.closedPort(), TestEnv.pngBase64(8, 1), true, (s, e) -> {
            ok[0] = s;
            error[0] = e;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(ok[0]);
        assertTrue(error[0], error[0].startsWith("LAN_ERROR"));
    }

    @Test
    public void printSendsToThePrinterSavedForItsType() throws Exception {
        // Port 0 lets the stub take a free port, which is then saved as the kitchen printer's
        // address.
        try (LanPrinter kitchen = new LanPrinter("127.0.0.1", 0, tmp.newFolder())) {
            int port = kitchen.port();
            prefs.edit().putString("kitchenConnectionType", "LAN").putString("kitchenIP", "127.0.0.1")
                    .putInt("kitchenPort", port).apply();
            CountDownLatch done = new CountDownLatch(1);
            boolean[] ok = { false };
            printer.print(new JSONObject().put("type", "kitchen").put("imageBase64", TestEnv.pngBase64(8, 1, 0, 0)),
                    (s, e) -> {
                        ok[0] = s;
                        done.countDown();
                    });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue(ok[0]);
            // The callback can arrive before the stub has stored the received bytes, so the test
            // waits for the file.
            TestEnv.waitFor("kitchen print", () -> kitchen.jobs().length == 1, 5000);
            assertArrayEquals(printer.convertPngToEscPosRaster(TestEnv.png(8, 1, 0, 0), false, true),
                    Files.readAllBytes(kitchen.jobs()[0].toPath()));
        }
    }

    @Test
    public void labelImageAndTestLabelAreTspl() throws Exception {
        // 40 x 25 mm paper, as the SIZE line and the bitmap size below reflect.
        prefs.edit().putString("labelPaperWidth", "40").putString("labelPaperHeight", "25").apply();
        try (LanPrinter label = new LanPrinter("127.0.0.2", 0, tmp.newFolder())) {
            TSPLLabelService tspl = new TSPLLabelService(app, message -> { });
            int port = label.port();
            tspl.printLabelImage("127.0.0.2", port, TestEnv.pngBase64(40, 25), true, (s, e) -> { });
            TestEnv.waitFor("label", () -> label.jobs().length == 1, 5000);
            String program = TestEnv.ascii(Files.readAllBytes(label.jobs()[0].toPath()));
            // 40 x 25 mm at 203 dpi: 320 x 200 dots, 40 bytes a row, a white image is all 1 bits
            assertTrue(program, program.startsWith("SIZE 40 mm,25 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,40,200,0,\u00ff"));
            // The true argument to printLabelImage adds CUT after PRINT.
            assertTrue(program.endsWith("\u00ff\r\nPRINT 1,1\r\nCUT\r\n"));
            // The exact length shows that nothing is sent besides the header, 40 * 200 = 8000
            // bitmap bytes and the trailer.
            assertEquals("SIZE 40 mm,25 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,40,200,0,".length() + 40 * 200
                    + "\r\nPRINT 1,1\r\nCUT\r\n".length(), program.length());

            tspl.printTestLabel("127.0.0.2", port, (s, e) -> { });
            TestEnv.waitFor("test label", () -> label.jobs().length == 2, 5000);
            String test = TestEnv.ascii(Files.readAllBytes(label.jobs()[1].toPath()));
            // The test label ends at PRINT with no CUT.
            assertTrue(test, test.startsWith("SIZE 40 mm,25 mm") && test.contains("TEXT 20,20,\"3\",0,1,1,\"ATPOS TEST LABEL\"")
                    && test.endsWith("PRINT 1,1\r\n"));
        }
    }

    @Test
    public void bluetoothBytesReachTheSocketAndDisabledAdapterFails() throws Exception {
        // Without the connect permission and an enabled adapter, print would not reach the socket.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String address = "00:11:22:33:44:55";
        BluetoothSocket socket = adapter.getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A 64 x 40 raster, so several hundred bytes have to pass through the socket intact.
        byte[] data = printer.convertPngToEscPosRaster(TestEnv.png(64, 40, 3, 3), false, true);
        CountDownLatch done = new CountDownLatch(1);
        String[] result = { null };
        BluetoothPrinterService.BluetoothPrintCallback callback = new BluetoothPrinterService.BluetoothPrintCallback() {
            @Override
            public void onSuccess(String message) {
                result[0] = "ok";
                done.countDown();
            }

            @Override
            public void onError(String error) {
                result[0] = error;
                done.countDown();
            }
        };
        BluetoothPrinterService.print(address, data, callback);
        byte[] received = new byte[data.length];
        // readFully blocks until all data.length bytes have been written to the socket, so the
        // comparison covers the whole payload.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("ok", result[0]);
        assertArrayEquals(data, received);

        // With the adapter off, print must call onError with BLUETOOTH_DISABLED and not onSuccess.
        shadowOf(adapter).setEnabled(false);
        CountDownLatch failed = new CountDownLatch(1);
        BluetoothPrinterService.print(address, data, new BluetoothPrinterService.BluetoothPrintCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String error) {
                result[0] = error;
                failed.countDown();
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals("BLUETOOTH_DISABLED", result[0]);
    }

    /**
     * Joins the byte arrays in order, to build the expected ESC/POS stream from its pieces.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
