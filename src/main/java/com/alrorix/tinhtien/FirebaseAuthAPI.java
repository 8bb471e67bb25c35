/*
 * Signs a user in by POSTing email, password and returnSecureToken as JSON to
 * accounts:signInWithPassword and reading idToken from the JSON reply. The request runs on its own
 * thread, and the outcome is posted through mainHandler so the callback runs on the UI thread. A
 * reply without a non-empty idToken counts as failure. The callback then gets the service's
 * error.message when present, otherwise a message naming the HTTP status.
 */
package com.alrorix.tinhtien;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Email/password sign-in through the sign-in service's REST call accounts:signInWithPassword.
 * The service address is the system property "firebase.auth.url" (default: the real service) and
 * its API key "firebase.api.key".
 */
public class FirebaseAuthAPI {
    private static final String TAG = "FirebaseAuthAPI";
    private static final String DEFAULT_AUTH_URL = "https://identitytoolkit.googleapis.com/v1";
    private static final int TIMEOUT_MS = 15000;

    public interface AuthCallback {
        void onSuccess(String idToken);

        void onError(String error);
    }

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread created
     * this object.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Calls the service off the main thread; the callback runs on the main thread. */
    public void signInWithEmailPassword(String email, String password, AuthCallback callback) {
        new Thread(() -> {
            String idToken = null;
            String error;
            try {
                // The properties are read on every call, so a test can aim sign-in at a local
                // server by setting firebase.auth.url beforehand.
                URL url = new URL(System.getProperty("firebase.auth.url", DEFAULT_AUTH_URL)
                        + "/accounts:signInWithPassword?key=" + System.getProperty("firebase.api.key", ""));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                JSONObject request = new JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .put("returnSecureToken", true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Replies with status 400 and above carry their JSON on the error stream, because
                // getInputStream throws for them.
                JSONObject response = new JSONObject(readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream()));
                conn.disconnect();
                idToken = response.optString("idToken", "");
                JSONObject errorObject = response.optJSONObject("error");
                // Worked out even on success but shown only when the token is empty; a 400 reply
                // with error.message INVALID_PASSWORD yields exactly that text.
                error = errorObject != null ? errorObject.optString("message", "HTTP " + code)
                        : "Không nhận được idToken (HTTP " + code + ")";
            } catch (Exception e) {
                Log.e(TAG, "Sign-in request failed", e);
                error = "Lỗi kết nối: " + e.getMessage();
            }
            // Effectively final copies for the posted lambda; idToken is still null here when the
            // request threw.
            String token = idToken;
            String message = error;
            mainHandler.post(() -> {
                if (token != null && !token.isEmpty()) {
                    callback.onSuccess(token);
                } else {
                    callback.onError(message);
                }
            });
        }, "FirebaseAuthAPI").start();
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-byte chunks; a null stream yields an empty string,
     * which new JSONObject rejects, so the catch reports it.
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; in != null && (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
