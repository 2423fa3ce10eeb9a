/* Stand-in for the Firebase Realtime Database client's DatabaseError; the in-memory server never cancels a read. */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
