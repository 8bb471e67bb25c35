/*
 * Builds TSPL programs for a label printer and hands them to PrinterService.sendInBackground,
 * which builds them on a background thread, sends the bytes over TCP and reports through the
 * callback. printLabelImage decodes a base64 PNG, stretches it to the label size in dots and emits
 * it as one BITMAP command. printTestLabel emits a few TEXT lines instead. Both begin with the
 * same SIZE, GAP and CLS header, built from the paper size read anew on each call.
 */
package com.alrorix.tinhtien;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Label printing in TSPL over LAN. The label size comes from labelPaperWidth / labelPaperHeight
 * (mm) in printer_settings, 50 × 30 when unset; images are scaled to it at 203 dpi.
 */
public class TSPLLabelService {
    private static final String TAG = "TSPLLabelService";
    private static final String PREFS_NAME = "printer_settings";
    /**
     * 203 dots per inch divided by 25.4 mm per inch, about 7.99 dots per mm.
     */
    private static final float DOTS_PER_MM = 203f / 25.4f;

    private final Context context;
    private final PrinterService.LogCallback logCallback;

    public TSPLLabelService(Context context, PrinterService.LogCallback logCallback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.logCallback = logCallback;
    }

    /** SIZE, GAP, CLS, the image as BITMAP, PRINT, and CUT when shouldCut. */
    public void printLabelImage(String ip, int port, String imageBase64, boolean shouldCut,
                                PrinterService.PrintCallback callback) {
        PrinterService.sendInBackground(ip, port, () -> {
            byte[] png = Base64.decode(imageBase64, Base64.DEFAULT);
            Bitmap source = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (source == null) {
                throw new IllegalArgumentException("INVALID_IMAGE: cannot decode PNG");
            }
            float[] size = labelSize();
            // With the default 50 × 30 mm this gives round(399.6) = 400 by round(239.8) = 240
            // dots, so widthBytes below is 50.
            int width = Math.round(size[0] * DOTS_PER_MM);
            int height = Math.round(size[1] * DOTS_PER_MM);
            // Stretched to exactly the label size without keeping the aspect ratio, using filtered
            // scaling.
            Bitmap label = Bitmap.createScaledBitmap(source, width, height, true);
            int widthBytes = (width + 7) / 8;
            int[] pixels = new int[width * height];
            label.getPixels(pixels, 0, width, 0, 0, width, height);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With mode 0, widthBytes × height raw bytes follow the BITMAP command directly; the
            // loops below write them, and the closing CRLF comes only after the data.
            writeAscii(out, header(size) + "BITMAP 0,0," + widthBytes + "," + height + ",0,");
            for (int y = 0; y < height; y++) {
                for (int xb = 0; xb < widthBytes; xb++) {
                    int bits = 0xFF; // TSPL bitmap: a 0 bit prints a dot
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        if (x < width && PrinterService.isDark(pixels[y * width + x])) {
                            // Clears the bit for a dark pixel, most significant bit first, so x =
                            // xb*8 + 2 clears 0x20; padding bits past the width stay 1 and print
                            // nothing.
                            bits &= ~(0x80 >> bit);
                        }
                    }
                    out.write(bits);
                }
            }
            writeAscii(out, "\r\nPRINT 1,1\r\n" + (shouldCut ? "CUT\r\n" : ""));
            return out.toByteArray();
        }, "LABEL_ERROR: ", TAG, logCallback, callback);
    }

    /** A label with a few TEXT lines, to check the printer. */
    public void printTestLabel(String ip, int port, PrinterService.PrintCallback callback) {
        PrinterService.sendInBackground(ip, port, () -> {
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date());
            String program = header(labelSize())
                    + "TEXT 20,20,\"3\",0,1,1,\"ATPOS TEST LABEL\"\r\n"
                    + "TEXT 20,70,\"2\",0,1,1,\"" + time + "\"\r\n"
                    + "TEXT 20,110,\"2\",0,1,1,\"" + ip + ":" + port + "\"\r\n"
                    + "PRINT 1,1\r\n";
            return program.getBytes(StandardCharsets.US_ASCII);
        }, "LABEL_ERROR: ", TAG, logCallback, callback);
    }

    private float[] labelSize() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Sizes are stored as strings; a value that is not a number makes parseFloat throw, which
        // sendInBackground reports as a LABEL_ERROR failure.
        return new float[] { Float.parseFloat(prefs.getString("labelPaperWidth", "50")),
                Float.parseFloat(prefs.getString("labelPaperHeight", "30")) };
    }

    private static String header(float[] size) {
        return String.format(Locale.ROOT, "SIZE %s mm,%s mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n", mm(size[0]), mm(size[1]));
    }

    private static String mm(float value) {
        // Whole numbers print without a decimal point, so 50.0 becomes 50, while 40.5 stays 40.5.
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
