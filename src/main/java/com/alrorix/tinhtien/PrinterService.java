package com.alrorix.tinhtien;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * ESC/POS raster printing of PNG images to LAN printers (raw TCP, usually port 9100) and, through
 * BluetoothPrinterService, to Bluetooth printers. The common switches in printer_settings
 * (autoCut, printBeep, autoOpenCashDrawer, reversePrintDirection) are applied to every image.
 */
public class PrinterService {
    private static final String TAG = "PrinterService";
    private static final String PREFS_NAME = "printer_settings";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /** Rows per GS v 0 command, so no single command exceeds a printer's buffer. */
    private static final int BAND_HEIGHT = 128;

    public interface LogCallback {
        void onLog(String message);
    }

    public interface PrintCallback {
        void onResult(boolean success, String error);
    }

    private final Context context;
    private final LogCallback logCallback;

    public PrinterService(Context context, LogCallback logCallback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.logCallback = logCallback;
    }

    /**
     * ESC/POS for a PNG: initialise, the image as 1-bit raster bands, feed, then a cut when cut is
     * true and autoCut is on. reverse (or the reversePrintDirection setting) turns the image by
     * 180°; printBeep and autoOpenCashDrawer add the buzzer and drawer-kick commands.
     */
    public byte[] convertPngToEscPosRaster(byte[] png, boolean reverse, boolean cut) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("INVALID_IMAGE: cannot decode PNG");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        reverse = reverse || prefs.getBoolean("reversePrintDirection", false);
        cut = cut && prefs.getBoolean("autoCut", true);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int widthBytes = (width + 7) / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('@'); // ESC @: initialise
        if (prefs.getBoolean("autoOpenCashDrawer", false)) {
            out.write(new byte[] { 0x1B, 'p', 0, 25, (byte) 250 }, 0, 5); // ESC p: drawer kick
        }
        for (int top = 0; top < height; top += BAND_HEIGHT) {
            int rows = Math.min(BAND_HEIGHT, height - top);
            out.write(new byte[] { 0x1D, 'v', '0', 0, (byte) widthBytes, (byte) (widthBytes >> 8),
                    (byte) rows, (byte) (rows >> 8) }, 0, 8); // GS v 0: raster image
            for (int y = top; y < top + rows; y++) {
                for (int xb = 0; xb < widthBytes; xb++) {
                    int bits = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        if (x < width) {
                            int pixel = reverse ? pixels[(height - 1 - y) * width + (width - 1 - x)] : pixels[y * width + x];
                            if (isDark(pixel)) {
                                bits |= 0x80 >> bit;
                            }
                        }
                    }
                    out.write(bits);
                }
            }
        }
        out.write(new byte[] { 0x1B, 'd', 4 }, 0, 3); // ESC d 4: feed
        if (cut) {
            out.write(new byte[] { 0x1D, 'V', 66, 0 }, 0, 4); // GS V 66: feed and cut
        }
        if (prefs.getBoolean("printBeep", true)) {
            out.write(new byte[] { 0x1B, 'B', 3, 2 }, 0, 4); // ESC B: buzzer
        }
        return out.toByteArray();
    }

    /** Opaque pixels darker than mid-grey print; transparent ones stay white. */
    static boolean isDark(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return a >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }

    /** Decodes, converts and sends the image on a background thread, then calls back from it. */
    public void printImageRaster(String ip, int port, String imageBase64, boolean shouldCut, PrintCallback callback) {
        sendInBackground(ip, port, () -> convertPngToEscPosRaster(Base64.decode(imageBase64, Base64.DEFAULT), false, shouldCut),
                "LAN_ERROR: ", TAG, logCallback, callback);
    }

    /**
     * Builds the bytes and sends them on a background thread, then calls back from it; any failure
     * calls back false with errorPrefix and the message.
     */
    static void sendInBackground(String ip, int port, Callable<byte[]> program, String errorPrefix,
                                 String tag, LogCallback logCallback, PrintCallback callback) {
        new Thread(() -> {
            String message;
            String error = null;
            try {
                byte[] data = program.call();
                sendToLan(ip, port, data);
                message = "✅ Sent " + data.length + " bytes to " + ip + ":" + port;
            } catch (Exception e) {
                message = "❌ Print failed " + ip + ":" + port + " - " + e.getMessage();
                error = errorPrefix + e.getMessage();
            }
            Log.d(tag, message);
            if (logCallback != null) {
                logCallback.onLog(message);
            }
            callback.onResult(error == null, error);
        }, "Print-" + ip + ":" + port).start();
    }

    /** Sends the bytes over one TCP connection and closes it. */
    static void sendToLan(String ip, int port, byte[] data) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    /**
     * Prints order's "imageBase64" to the printer saved for order's "type" (bill, kitchen, kiosk …)
     * in printer_settings, over LAN or Bluetooth.
     */
    public void print(JSONObject order, PrintCallback callback) {
        String type = order.optString("type", "bill");
        String imageBase64 = order.optString("imageBase64", "");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String connectionType = prefs.getString(type + "ConnectionType", "LAN");

        if ("Bluetooth".equals(connectionType)) {
            String address = prefs.getString(type + "BluetoothAddress", "");
            if (address.isEmpty()) {
                callback.onResult(false, "No Bluetooth printer saved for " + type);
                return;
            }
            try {
                byte[] data = convertPngToEscPosRaster(Base64.decode(imageBase64, Base64.DEFAULT), false, true);
                BluetoothPrinterService.print(address, data, new BluetoothPrinterService.BluetoothPrintCallback() {
                    @Override
                    public void onSuccess(String message) {
                        callback.onResult(true, null);
                    }

                    @Override
                    public void onError(String error) {
                        callback.onResult(false, error);
                    }
                });
            } catch (Exception e) {
                callback.onResult(false, e.getMessage());
            }
        } else {
            String ip = prefs.getString(type + "IP", "");
            if (ip.isEmpty()) {
                callback.onResult(false, "No IP saved for " + type);
                return;
            }
            printImageRaster(ip, prefs.getInt(type + "Port", 9100), imageBase64, true, callback);
        }
    }
}
