/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference: a path in the stand-in
 * server's tree (see FirebaseDatabase), with its writes and push keys.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.join(path, pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** A new child whose key sorts after every key pushed before it: time first, then a counter. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = lastRandom.length - 1;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            } else {
                for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = (int) (Math.random() * 64);
                lastPushTime = now;
            }
            for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) ((now >> (6 * i)) & 63)));
            for (int r : lastRandom) key.append(PUSH_CHARS.charAt(r));
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, value));
        return Task.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key may be a path below this location; a null value removes that path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        }
        db.write(values);
        return Task.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        db.post(() -> listener.onComplete(null, this));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
