// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final ScheduledExecutorService WATCHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "firestore-stub-watch");
        t.setDaemon(true);
        return t;
    });
    private static final long WATCH_INTERVAL_MS = 300;

    final FirebaseFirestore db;
    final String path;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.equalTo.putAll(equalTo);
        q.orderField = orderField;
        q.direction = direction;
        q.limit = limit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.equalTo.put(field, FirebaseFirestore.normalize(value));
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderField = field;
        q.direction = direction;
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.call(() -> new QuerySnapshot(run(), Collections.emptyList()));
    }

    /**
     * Delivers every matching document as ADDED, then ADDED / MODIFIED / REMOVED as the folder
     * changes, on the main thread, until removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Map<String, Map<String, Object>> last = new HashMap<>();
        boolean[] first = { true };
        boolean[] removed = { false };
        // Changes are found by polling every WATCH_INTERVAL_MS (300 ms) and comparing with the
        // previous poll, unlike Firestore, which pushes them, so a document changed and changed
        // back between two polls gives no event.
        ScheduledFuture<?> future = WATCHER.scheduleWithFixedDelay(() -> {
            List<DocumentSnapshot> docs = run();
            List<DocumentChange> changes = new ArrayList<>();
            Map<String, Map<String, Object>> now = new HashMap<>();
            for (DocumentSnapshot doc : docs) {
                now.put(doc.getId(), doc.getData());
                if (!last.containsKey(doc.getId())) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
                } else if (!Objects.equals(last.get(doc.getId()), doc.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
                }
            }
            for (Map.Entry<String, Map<String, Object>> e : last.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new DocumentSnapshot(e.getKey(), e.getValue())));
                }
            }
            last.clear();
            last.putAll(now);
            if (first[0] || !changes.isEmpty()) {
                first[0] = false;
                QuerySnapshot snapshot = new QuerySnapshot(docs, changes);
                db.mainHandler.post(() -> {
                    if (!removed[0]) {
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        }, 0, WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return () -> {
            removed[0] = true;
            future.cancel(false);
        };
    }

    /** Filters, orders and limits the collection's documents; like Firestore, orderBy drops documents without the field. */
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (String id : db.list(path)) {
            Map<String, Object> data = db.read(path + "/" + id);
            if (data == null || (orderField != null && data.get(orderField) == null)) {
                continue;
            }
            boolean matches = true;
            for (Map.Entry<String, Object> e : equalTo.entrySet()) {
                // Matching uses Objects.equals after normalize, so a Long 1 does not match a
                // stored Double 1.0, whereas Firestore compares numbers by value.
                matches &= Objects.equals(data.get(e.getKey()), e.getValue());
            }
            if (matches) {
                docs.add(new DocumentSnapshot(id, data));
            }
        }
        if (orderField != null) {
            docs.sort((a, b) -> {
                int c = compare(a.get(orderField), b.get(orderField));
                return direction == Direction.ASCENDING ? c : -c;
            });
        }
        return docs.size() > limit ? new ArrayList<>(docs.subList(0, (int) limit)) : docs;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Values of different types are ordered by class name, unlike Firestore's fixed order of
        // value types, in which numbers come before strings.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
