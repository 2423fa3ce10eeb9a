/*
 * Stand-in for Firebase Storage, which no reachable registry serves: the storage server keeps each
 * uploaded file as a copy under its path in a folder of this machine (the app's files dir,
 * "storage"), and a download URL is that copy's file Uri.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(ActivityThread.currentApplication().getFilesDir(), "storage"));
    }
}
