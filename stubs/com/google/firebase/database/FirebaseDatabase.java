/*
 * Stand-in for the Firebase Realtime Database client, which no reachable registry serves. It is
 * the app's whole server here: one tree of data in memory, written at once and read back through
 * snapshots, with value and child listeners told of changes through the main thread's Looper, as
 * the real client tells them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Children sort as the real server sorts keys: 32-bit integers first, by value, then text. */
    static final java.util.Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    private final Map<Object, Registration> listeners = new LinkedHashMap<>();
    private Handler mainHandler;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Empties the tree and drops every listener: a new server for the next run in this process. */
    public static synchronized void reset() {
        INSTANCE.root = null;
        INSTANCE.listeners.clear();
    }

    /**
     * Ignored here, so the tree is never written to disk and lasts only as long as the process,
     * while the library keeps the data on disk when persistence is enabled.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            for (char c : ".#$[]".toCharArray()) {
                if (part.indexOf(c) >= 0) {
                    throw new DatabaseException("Invalid Firebase Database path: " + path);
                }
            }
            parts.add(part);
        }
        return parts;
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?\\d{1,10}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- the data ----

    synchronized Object read(List<String> path) {
        return copy(at(root, path));
    }

    @SuppressWarnings("unchecked")
    private static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Writes each path's value (null removes) as one change, then tells the listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        Map<Registration, Object> before = new LinkedHashMap<>();
        for (Registration r : listeners.values()) before.put(r, copy(r.current()));
        for (Map.Entry<List<String>, Object> e : values.entrySet()) {
            root = put(root, e.getKey(), 0, normalize(e.getValue()));
        }
        for (Map.Entry<Registration, Object> e : before.entrySet()) {
            e.getKey().changed(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? (TreeMap<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) map.remove(path.get(depth));
        else map.put(path.get(depth), child);
        return map.isEmpty() ? null : map;
    }

    /** Maps become nodes, lists indexed nodes, whole numbers Long, other numbers Double. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short
                    || value instanceof Byte || d == Math.rint(d) && Math.abs(d) < 9.0E18) {
                return ((Number) value).longValue();
            }
            return d;
        }
        Map<String, Object> in;
        if (value instanceof Map) {
            in = (Map<String, Object>) value;
        } else if (value instanceof List) {
            in = new LinkedHashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) in.put(String.valueOf(i), list.get(i));
        } else {
            // Any other object throws here, where the library stores the fields of a Java bean as
            // child nodes.
            throw new DatabaseException("Cannot store a " + value.getClass().getName());
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) node.put(split(e.getKey()).get(0), child);
        }
        return node.isEmpty() ? null : node;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    // ---- the listeners ----

    void post(Runnable event) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(event);
    }

    synchronized void addValueListener(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        // Registrations are keyed by the listener alone, so adding the same listener to a second
        // query replaces the first registration, and removeEventListener on any query drops it;
        // the library keeps one registration for each query.
        listeners.put(listener, r);
        r.deliverValue(r.current());
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener);
        listeners.put(listener, r);
        r.changed(null);
    }

    synchronized void remove(Object listener) {
        listeners.remove(listener);
    }

    synchronized boolean isRegistered(Registration r) {
        return listeners.get(r.listener) == r;
    }

    private class Registration {
        final Query query;
        final Object listener;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        Object current() {
            return query.filter(at(root, query.path));
        }

        void deliverValue(Object value) {
            final DataSnapshot snapshot = new DataSnapshot(query.getRef(), copy(value));
            post(() -> {
                if (isRegistered(this)) ((ValueEventListener) listener).onDataChange(snapshot);
            });
        }

        @SuppressWarnings("unchecked")
        void changed(Object old) {
            Object now = current();
            if (listener instanceof ValueEventListener) {
                if (!Objects.equals(old, now)) deliverValue(now);
                return;
            }
            // Children are kept in key order even under orderByChild, so previous names follow
            // that order and onChildMoved is never called, whereas the library orders them by the
            // given child's value and reports moves.
            final ChildEventListener children = (ChildEventListener) listener;
            Map<String, Object> was = old instanceof Map ? (Map<String, Object>) old : Collections.<String, Object>emptyMap();
            Map<String, Object> is = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
            String previous = null;
            for (Map.Entry<String, Object> e : is.entrySet()) {
                final DataSnapshot child = new DataSnapshot(query.getRef().child(e.getKey()), copy(e.getValue()));
                final String prev = previous;
                if (!was.containsKey(e.getKey())) {
                    post(() -> { if (isRegistered(this)) children.onChildAdded(child, prev); });
                } else if (!Objects.equals(was.get(e.getKey()), e.getValue())) {
                    post(() -> { if (isRegistered(this)) children.onChildChanged(child, prev); });
                }
                previous = e.getKey();
            }
            for (Map.Entry<String, Object> e : was.entrySet()) {
                if (!is.containsKey(e.getKey())) {
                    final DataSnapshot child = new DataSnapshot(query.getRef().child(e.getKey()), copy(e.getValue()));
                    post(() -> { if (isRegistered(this)) children.onChildRemoved(child); });
                }
            }
        }
    }

    static List<String> join(List<String> path, String child) {
        List<String> out = new ArrayList<>(path);
        out.addAll(split(child));
        return out;
    }
}
