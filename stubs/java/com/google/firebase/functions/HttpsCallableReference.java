// Stand-in for Cloud Functions (not served by a registry here): the callables the app uses, doing
// their work on the Firestore stand-in's document store.
package com.google.firebase.functions;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpsCallableReference {
    private static final String[] PRINT_FIELDS = { "orderCode", "customerName", "customerEmail", "customerPhone",
            "pickupDate", "pickupTime", "paymentMethod", "items" };

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "functions-stub");
        t.setDaemon(true);
        return t;
    });

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Any argument other than a Map is read as an empty map, whereas a real callable receives
        // whatever data the client sends.
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        return Tasks.call(EXECUTOR, () -> new HttpsCallableResult(run(args)));
    }

    private Object run(Map<?, ?> args) throws Exception {
        switch (name) {
            case "confirmOnlineOrder":
                return confirm(args, Boolean.TRUE.equals(args.get("autoPrint")));
            case "createPrintJobForOrder":
                return confirm(args, true);
            case "cancelOnlineOrder": {
                DocumentReference order = order(args);
                Map<String, Object> updates = new HashMap<>();
                updates.put("status", "cancelled");
                for (String key : new String[] { "cancelReason", "cancelReasonVi", "cancelReasonEn", "cancelMessage" }) {
                    updates.put(key, args.get(key));
                }
                updates.put("cancelledAt", Timestamp.now());
                Tasks.await(order.update(updates));
                return result("orderId", order.getId());
            }
            case "createCustomTokenForWebView":
                return result("customToken", customToken((String) args.get("idToken")));
            default:
                // An unknown name fails the task with IllegalArgumentException, whereas the Cloud
                // Functions client fails with FirebaseFunctionsException carrying code NOT_FOUND.
                throw new IllegalArgumentException("NOT_FOUND: no callable named " + name);
        }
    }

    private static DocumentReference order(Map<?, ?> args) {
        return FirebaseFirestore.getInstance().collection("restaurants").document((String) args.get("restaurantId"))
                .collection("onlineOrders").document((String) args.get("orderId"));
    }

    /** The pending order becomes confirmed; with print, a data receipt job is queued from it. */
    private static Object confirm(Map<?, ?> args, boolean print) throws Exception {
        DocumentReference orderRef = order(args);
        DocumentSnapshot order = Tasks.await(FirebaseFirestore.getInstance().runTransaction(transaction -> {
            DocumentSnapshot doc = transaction.get(orderRef);
            if (!doc.exists() || !"pending".equals(doc.getString("status"))) {
                throw new com.google.firebase.firestore.FirebaseFirestoreException(
                        "FAILED_PRECONDITION: order is missing or not pending");
            }
            Map<String, Object> updates = new HashMap<>();
            updates.put("status", "confirmed");
            updates.put("confirmedAt", Timestamp.now());
            transaction.update(orderRef, updates);
            return doc;
        }));
        if (print) {
            Map<String, Object> printData = new LinkedHashMap<>();
            for (String field : PRINT_FIELDS) {
                printData.put(field, order.get(field));
            }
            String notes = order.getString("orderNotes");
            printData.put("orderNotes", notes != null && !notes.isEmpty() ? notes : order.getString("deliveryNotes"));
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("type", "receipt");
            job.put("format", "data");
            job.put("status", "pending");
            job.put("orderId", orderRef.getId());
            job.put("createdAt", Timestamp.now());
            job.put("printData", printData);
            Tasks.await(FirebaseFirestore.getInstance().collection("restaurants")
                    .document((String) args.get("restaurantId")).collection("printJobsOnlineOrder").add(job));
        }
        return result("orderId", orderRef.getId());
    }

    /** A token for the web page's sign-in, made from the ID token's subject or email. */
    private static String customToken(String idToken) throws Exception {
        String[] parts = idToken != null ? idToken.split("\\.") : new String[0];
        if (parts.length < 2) {
            throw new IllegalArgumentException("INVALID_ARGUMENT: idToken is missing or unreadable");
        }
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        String uid = claims.optString("sub", claims.optString("email", ""));
        if (uid.isEmpty()) {
            throw new IllegalArgumentException("INVALID_ARGUMENT: idToken has no subject");
        }
        JSONObject payload = new JSONObject().put("uid", uid).put("iat", System.currentTimeMillis() / 1000);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The token is unsigned (alg none) and carries only uid and iat, unlike a Firebase custom
        // token, which is an RS256-signed JWT with issuer, audience and expiry claims.
        return Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }

    private static Map<String, Object> result(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
