// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document(UUID.randomUUID().toString().replace("-", ""));
        return FirebaseFirestore.call(() -> {
            synchronized (FirebaseFirestore.LOCK) {
                db.write(ref.path, data);
            }
            return ref;
        });
    }
}
