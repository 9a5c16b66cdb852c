// Stand-in for Cloud Firestore (not served here): the documents of one collection, filtered by equal fields, sorted
// by one field (documents without it left out) then by id, started after a document and cut to a limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Runs each query synchronously against the in-memory store, so get() returns an already finished
 * task. Calling orderBy again replaces the sort field, unlike Firestore, which adds it as a
 * further sort key. Equality filters combined with an ordering on another field run without a
 * composite index, which Firestore would require.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Map.Entry<String, Object>> equal;
    private final String orderField;
    private final Direction direction;
    private final DocumentSnapshot after;
    private final long limit;

    Query(FirebaseFirestore db, String path, List<Map.Entry<String, Object>> equal, String orderField,
          Direction direction, DocumentSnapshot after, long limit) {
        this.db = db;
        this.path = path;
        this.equal = equal;
        this.orderField = orderField;
        this.direction = direction;
        this.after = after;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Map.Entry<String, Object>> more = new ArrayList<>(equal);
        more.add(Map.entry(field, FirebaseFirestore.stored(value)));
        return new Query(db, path, more, orderField, direction, after, limit);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(db, path, equal, field, direction, after, limit);
    }

    public Query startAfter(DocumentSnapshot document) {
        return new Query(db, path, equal, orderField, direction, document, limit);
    }

    public Query limit(long limit) { return new Query(db, path, equal, orderField, direction, after, limit); }

    public Task<QuerySnapshot> get() { return Tasks.forResult(run()); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this::run, listener);
    }

    QuerySnapshot run() {
        Comparator<DocumentSnapshot> order = Comparator.comparing(DocumentSnapshot::getId);
        if (orderField != null) {
            order = ((Comparator<DocumentSnapshot>) (a, b) -> FirebaseFirestore.compare(a.get(orderField), b.get(orderField)))
                .thenComparing(order);
        }
        if (direction == Direction.DESCENDING) order = order.reversed();
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.documents(path).entrySet()) {
            Map<String, Object> data = doc.getValue();
            DocumentSnapshot snapshot = new DocumentSnapshot(new DocumentReference(db, path, doc.getKey()), data);
            boolean fits = (orderField == null || data.containsKey(orderField))
                && (after == null || order.compare(snapshot, after) > 0);
            for (Map.Entry<String, Object> e : equal) {
                fits &= data.containsKey(e.getKey()) && FirebaseFirestore.compare(data.get(e.getKey()), e.getValue()) == 0;
            }
            if (fits) found.add(snapshot);
        }
        found.sort(order);
        return new QuerySnapshot(found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found);
    }
}
