// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + id);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.call(() -> new DocumentSnapshot(getId(), db.read(path)));
    }

    public Task<Void> update(Map<String, Object> updates) {
        return FirebaseFirestore.call(() -> {
            synchronized (FirebaseFirestore.LOCK) {
                updateNow(updates);
            }
            return null;
        });
    }

    /** Caller holds FirebaseFirestore.LOCK. */
    void updateNow(Map<String, Object> updates) throws Exception {
        Map<String, Object> data = db.read(path);
        if (data == null) {
            throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
        }
        // Keys are stored as top-level fields, so "a.b" becomes a field named a.b, unlike
        // Firestore, whose update reads dotted keys as nested field paths.
        data.putAll(updates);
        db.write(path, data);
    }

    public Task<Void> delete() {
        return FirebaseFirestore.call(() -> {
            synchronized (FirebaseFirestore.LOCK) {
                db.delete(path);
            }
            return null;
        });
    }
}
