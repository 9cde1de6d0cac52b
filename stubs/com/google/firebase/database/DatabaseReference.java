// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in FirebaseDatabase's
// in-memory tree.
package com.google.firebase.database;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /**
     * A child such as "a/b" is kept as one key and is not validated here, whereas the SDK's
     * child() reads it as two nested levels.
     */
    public DatabaseReference child(String child) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = child;
        return new DatabaseReference(database, childPath);
    }

    /** Replaces whatever is stored at this path. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        if (path.length == 0) {
            throw new IllegalArgumentException("Cannot set a value at the root");
        }
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(path[i], next);
                }
                node = (Map<String, Object>) next;
            }
            node.put(path[path.length - 1], value);
        }
    }
}
