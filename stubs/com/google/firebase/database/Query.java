// Stand-in for the Firebase Realtime Database client: a small in-memory replacement. A query reads
// the node at its path, optionally keeping only the children whose given child equals a value.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * A read of the node at path. With orderByChild(key).equalTo(value) it selects the children of
 * that node whose child key is the string value.
 */
public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final String equalTo;

    Query(FirebaseDatabase database, String path, String orderByChild, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    /**
     * Orders by the child key. The app only uses it before equalTo, so the children come back in
     * key order.
     */
    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    /**
     * Keeps the children whose orderByChild child is a string equal to value.
     */
    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    /**
     * Calls onDataChange later on the main thread with the current value, and again after every
     * write at, above or below this path, until the listener is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    /**
     * Calls onDataChange once, later on the main thread, with the current value.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    /**
     * Stops all further calls to listener at this path, including any already posted, whether it
     * was added on this object or on another reference or query of the same path.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /**
     * A copy of what this query selects now.
     */
    DataSnapshot snapshot() {
        JsonElement node = database.get(path);
        if (node == null || orderByChild == null || equalTo == null) {
            return new DataSnapshot(node == null ? null : node.deepCopy());
        }
        JsonObject matches = new JsonObject();
        if (node.isJsonObject()) {
            JsonPrimitive wanted = new JsonPrimitive(equalTo);
            for (Map.Entry<String, JsonElement> child : node.getAsJsonObject().entrySet()) {
                JsonElement value = child.getValue();
                if (value.isJsonObject() && wanted.equals(value.getAsJsonObject().get(orderByChild))) {
                    matches.add(child.getKey(), value.deepCopy());
                }
            }
        }
        return new DataSnapshot(matches.size() == 0 ? null : matches);
    }
}
