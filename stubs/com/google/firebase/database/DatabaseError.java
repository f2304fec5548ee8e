// Stand-in for the Firebase Realtime Database client: a small in-memory replacement. Only the type
// named by ValueEventListener.onCancelled, which this replacement never calls.
package com.google.firebase.database;

public class DatabaseError {
}
