/*
 * Lazily creates one shared FirebaseDatabase with disk persistence turned on, then returns that
 * same instance on every later call.
 */
package versionx.autoEntry.Firebase;

import com.google.firebase.database.FirebaseDatabase;

public class PersistentDatabase {

    private static FirebaseDatabase mDatabase;

    public static FirebaseDatabase getDatabase() {
        if (mDatabase== null) {
            mDatabase = FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }
        return mDatabase;
    }
}
