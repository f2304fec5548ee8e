// Stand-in for the Firebase Realtime Database client: a small in-memory replacement. Receives the
// value events that FirebaseDatabase posts to the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called by this replacement, since nothing in it can fail.
     */
    void onCancelled(DatabaseError error);
}
