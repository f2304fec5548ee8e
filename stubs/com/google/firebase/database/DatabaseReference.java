// Stand-in for the Firebase Realtime Database client: a small in-memory replacement. A reference
// names one node of the in-memory tree and writes it.
package com.google.firebase.database;

/**
 * The node at one path. It is also the query that reads that whole node.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String key) {
        String childPath = FirebaseDatabase.normalize(key);
        return new DatabaseReference(database, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /**
     * Stores a copy of value's properties as the node, creating missing parents. Later changes to
     * value do not show in the database. A null value removes the node.
     */
    public void setValue(Object value) {
        database.set(path, value);
    }
}
