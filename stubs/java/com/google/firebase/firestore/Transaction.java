// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runs under FirebaseFirestore.LOCK; updates are written when the function returns. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    private final Map<DocumentReference, Map<String, Object>> updates = new LinkedHashMap<>();

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return new DocumentSnapshot(ref.getId(), db.read(ref.path));
    }

    public Transaction update(DocumentReference ref, Map<String, Object> data) {
        updates.put(ref, data);
        return this;
    }

    void commit() throws Exception {
        for (Map.Entry<DocumentReference, Map<String, Object>> e : updates.entrySet()) {
            e.getKey().updateNow(e.getValue());
        }
    }
}
