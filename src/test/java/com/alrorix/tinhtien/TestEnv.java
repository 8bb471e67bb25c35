package com.alrorix.tinhtien;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the document folder of the Firestore stand-in, waiting, test images. */
final class TestEnv {
    private TestEnv() {}

    /** Points the Firestore stand-in at a new folder. */
    static File useDocumentFolder(File folder) {
        System.setProperty("firestore.dir", folder.getAbsolutePath());
        return folder;
    }

    static void writeDoc(String path, String json) throws IOException {
        File file = new File(System.getProperty("firestore.dir"), path + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The document's JSON text, or null when it does not exist. */
    static String readDoc(String path) throws IOException {
        File file = new File(System.getProperty("firestore.dir"), path + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds; fails after timeoutMs. */
    static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** A port on which nothing listens. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A white PNG of the given size with black pixels at the given (x, y) pairs. */
    static byte[] png(int width, int height, int... blackXY) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < blackXY.length; i += 2) {
            bitmap.setPixel(blackXY[i], blackXY[i + 1], Color.BLACK);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String pngBase64(int width, int height, int... blackXY) {
        return Base64.encodeToString(png(width, height, blackXY), Base64.NO_WRAP);
    }

    static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
