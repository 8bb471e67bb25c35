// Stand-in for Firestore (not served by a registry here): documents are JSON files in a folder,
// see FirebaseFirestore. Only the members that the app calls.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        return data != null ? data.get(field) : null;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value != null ? value.longValue() : null;
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
