/*
 * Stand-in for the Firebase Realtime Database client's Query: a location, optionally narrowed to
 * the children whose given child equals a value (orderByChild(key).equalTo(value)).
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, null);
    }

    /**
     * Only a String can be matched here; the library also has equalTo overloads for numbers and
     * booleans.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    @SuppressWarnings("unchecked")
    Object filter(Object node) {
        // orderByChild without equalTo leaves the children in key order here, while the library
        // sorts them by that child's value.
        if (orderBy == null || !(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object child = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get(orderBy) : null;
            if (equalTo == null || Objects.equals(child, equalTo)) out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getRef(), filter(db.read(path)));
        db.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValueListener(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.remove(listener);
    }
}
