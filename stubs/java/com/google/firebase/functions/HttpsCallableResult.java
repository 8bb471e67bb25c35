// Stand-in for Cloud Functions (not served by a registry here): the callables the app uses, doing
// their work on the Firestore stand-in's document store.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
