// Stand-in for Cloud Firestore (not served here): one in-memory document store for the process. Writes are done on
// return; snapshot listeners get a snapshot at once, then one per change, synchronously on the writing thread.
package com.google.firebase.firestore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final SecureRandom RANDOM = new SecureRandom();

    // collection path -> document id (sorted, the order of a query without orderBy) -> fields.
    // Stored field maps are never changed in place, so snapshots share them.
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    /** Stand-in control (tests): forgets every document; listeners stay and see the store empty. */
    public synchronized void reset() {
        collections.clear();
        changed();
    }

    synchronized TreeMap<String, Map<String, Object>> documents(String collection) {
        return new TreeMap<>(collections.getOrDefault(collection, new TreeMap<>()));
    }

    /** Sets (merge: adds to) or, with null data, deletes a document. */
    synchronized void write(String collection, String id, Map<String, ?> data, boolean merge) {
        TreeMap<String, Map<String, Object>> docs = collections.computeIfAbsent(collection, c -> new TreeMap<>());
        if (data == null) {
            docs.remove(id);
        } else {
            Map<String, Object> fields = merge && docs.containsKey(id) ? new LinkedHashMap<>(docs.get(id)) : new LinkedHashMap<>();
            data.forEach((field, value) -> fields.put(field, stored(value)));
            docs.put(id, fields);
        }
        changed();
    }

    /** false when the document does not exist. */
    synchronized boolean update(String collection, String id, Map<String, ?> data) {
        if (!collections.getOrDefault(collection, new TreeMap<>()).containsKey(id)) return false;
        write(collection, id, data, true);
        return true;
    }

    synchronized <T> ListenerRegistration listen(Supplier<T> read, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(read, listener);
        watches.add(watch);
        watch.check();
        return () -> {
            synchronized (this) {
                watches.remove(watch);
            }
        };
    }

    private void changed() {
        for (Watch<?> watch : new ArrayList<>(watches)) {
            if (watches.contains(watch)) watch.check();
        }
    }

    /** Whole numbers are kept as Long, other numbers as Double, as Firestore stores them. */
    static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        return value;
    }

    /** Firestore's order of values: null, booleans, numbers, strings, then the rest. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int kind = Integer.compare(kind(a), kind(b));
        if (kind != 0 || a == null) return kind;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int kind(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        return value instanceof String ? 3 : 4;
    }

    static String newId() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return id.toString();
    }

    /** A snapshot listener; it is told only when what it watches differs from what it was last given. */
    private static final class Watch<T> {
        private final Supplier<T> read;
        private final EventListener<T> listener;
        private Object last;

        Watch(Supplier<T> read, EventListener<T> listener) {
            this.read = read;
            this.listener = listener;
        }

        void check() {
            T snapshot = read.get();
            Object content = content(snapshot);
            if (content.equals(last)) return;
            last = content;
            listener.onEvent(snapshot, null);
        }

        private static Object content(Object snapshot) {
            if (snapshot instanceof DocumentSnapshot doc) return Arrays.asList(doc.getId(), doc.getData());
            List<Object> docs = new ArrayList<>();
            for (DocumentSnapshot doc : ((QuerySnapshot) snapshot).getDocuments()) docs.add(content(doc));
            return docs;
        }
    }
}
