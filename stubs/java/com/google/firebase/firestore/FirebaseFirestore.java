// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The document store lives in the folder named by the system property "firestore.dir"
 * (default "firestore"): the document restaurants/r1/onlineOrders/o1 is the file
 * restaurants/r1/onlineOrders/o1.json. Whole numbers read back as Long, other numbers as Double;
 * a Timestamp is stored as {"__timestamp__": "2026-12-17T10:00:00Z"}.
 */
public class FirebaseFirestore {
    private static final String TIMESTAMP_KEY = "__timestamp__";
    private static FirebaseFirestore instance;

    /** Every read-modify-write of the folder holds this lock, so a transaction is atomic in the app. */
    static final Object LOCK = new Object();
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firestore-stub");
        t.setDaemon(true);
        return t;
    });

    final File root;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore(File root) {
        this.root = root;
    }

    /**
     * A new instance is made whenever firestore.dir names another folder, whereas Firestore's
     * getInstance keeps returning one instance for the default app.
     */
    public static synchronized FirebaseFirestore getInstance() {
        File root = new File(System.getProperty("firestore.dir", "firestore"));
        if (instance == null || !instance.root.equals(root)) {
            instance = new FirebaseFirestore(root);
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        return call(() -> {
            synchronized (LOCK) {
                Transaction transaction = new Transaction(this);
                TResult result = function.apply(transaction);
                transaction.commit();
                return result;
            }
        });
    }

    static <T> Task<T> call(Callable<T> callable) {
        return Tasks.call(EXECUTOR, callable);
    }

    File fileOf(String documentPath) {
        return new File(root, documentPath + ".json");
    }

    /** The document's fields, or null when it does not exist or cannot be read. */
    Map<String, Object> read(String documentPath) {
        File file = fileOf(documentPath);
        if (!file.isFile()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return toMap(new JSONObject(json));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    void write(String documentPath, Map<String, Object> data) throws IOException {
        File file = fileOf(documentPath);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), ((JSONObject) toJson(data)).toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    void delete(String documentPath) {
        fileOf(documentPath).delete();
    }

    /** Ids of the documents in a collection. */
    List<String> list(String collectionPath) {
        List<String> ids = new ArrayList<>();
        File[] files = new File(root, collectionPath).listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                ids.add(f.getName().substring(0, f.getName().length() - 5));
            }
        }
        return ids;
    }

    static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has(TIMESTAMP_KEY)) {
                return new Timestamp(Instant.parse(object.getString(TIMESTAMP_KEY)));
            }
            return toMap(object);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return normalize(value);
    }

    /** Whole numbers as Long, other numbers as Double, anything else as it is. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Timestamp) {
            return new JSONObject().put(TIMESTAMP_KEY, ((Timestamp) value).toInstant().toString());
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }
}
