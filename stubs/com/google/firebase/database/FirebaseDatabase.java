// Stand-in for the Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one
// in-memory tree of the values the app writes, each under its path of children.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> root = new TreeMap<>();

    /**
     * Works without an initialized FirebaseApp here and keeps one tree for the process; the SDK's
     * getInstance() throws when no default app exists.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /**
     * The value stored at a path such as "comments/vBulletin38/1700000000000": the written value,
     * a Map of the children for an inner node, or null.
     */
    public static Object valueAt(String path) {
        synchronized (instance) {
            Object node = instance.root;
            for (String key : path.split("/")) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(key);
            }
            return node;
        }
    }
}
