// Stand-in for the Firebase Realtime Database client: a small in-memory replacement that holds the
// data tree for the life of the process and delivers value events on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The one database of the process. It plays both the client and its server: the data is a Gson
 * tree kept in memory, and every listener registration lives here, keyed by path and listener.
 */
public class FirebaseDatabase {

    /** Does all object-to-tree and tree-to-object work. */
    static final Gson GSON = new Gson();

    private static FirebaseDatabase instance;

    /** The whole tree, or null while the database is empty. */
    private JsonElement root;

    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * A reference to the node at path, whether or not it holds data yet.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /**
     * Drops empty segments, so "a//b/" and "a/b" name the same node.
     */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(key);
            }
        }
        return sb.toString();
    }

    /**
     * The live node at path, or null where there is no data. Callers must copy it before handing
     * it out.
     */
    JsonElement get(String path) {
        JsonElement node = root;
        if (path.isEmpty()) {
            return node;
        }
        for (String key : path.split("/")) {
            if (!(node instanceof JsonObject)) {
                return null;
            }
            node = ((JsonObject) node).get(key);
        }
        return node;
    }

    /**
     * Replaces the node at path with the tree of value, or removes it when value is null, then
     * posts a delivery to every listener at, above or below path.
     */
    void set(String path, Object value) {
        JsonElement tree = value == null ? null : GSON.toJsonTree(value);
        String[] keys = path.isEmpty() ? new String[0] : path.split("/");
        root = put(root, keys, 0, tree);
        for (Registration registration : registrations) {
            String other = registration.query.path;
            if (other.equals(path) || isAncestor(other, path) || isAncestor(path, other)) {
                post(registration);
            }
        }
    }

    /**
     * Returns node with the value at keys[i..] replaced. Intermediate nodes are created on the
     * way down, and a node left with no children is dropped (null), as the server does.
     */
    private static JsonElement put(JsonElement node, String[] keys, int i, JsonElement value) {
        if (i == keys.length) {
            return value;
        }
        JsonObject object = node instanceof JsonObject ? (JsonObject) node : new JsonObject();
        JsonElement child = put(object.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            object.remove(keys[i]);
        } else {
            object.add(keys[i], child);
        }
        return object.size() == 0 ? null : object;
    }

    private static boolean isAncestor(String ancestor, String path) {
        return ancestor.isEmpty() ? !path.isEmpty() : path.startsWith(ancestor + "/");
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        post(registration);
    }

    /**
     * Removes every registration of listener at path, whichever query it was added on.
     */
    void removeListener(String path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.query.path.equals(path) && registration.listener.equals(listener)) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Posts one delivery to the main thread. It is dropped if the registration has been removed
     * by then, and it reads the value current at delivery time.
     */
    private void post(final Registration registration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registrations.contains(registration)) {
                    return;
                }
                if (registration.once) {
                    registrations.remove(registration);
                }
                registration.listener.onDataChange(registration.query.snapshot());
            }
        });
    }

    /**
     * One listener added on one query. Compared by identity, so a listener added twice gets two
     * registrations and deliveries posted for a removed one can tell they are stale.
     */
    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
