// Stand-in for Cloud Firestore (not served here): one document of the in-memory store; its calls are done on return.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() { return id; }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, collection + "/" + id + "/" + name);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, ?> data) {
        db.write(collection, id, data, false);
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge(): changes only the named fields, creating the document if missing. */
    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        db.write(collection, id, data, true);
        return Tasks.forResult(null);
    }

    /** Changes the named fields; fails when the document does not exist. */
    public Task<Void> update(Map<String, ?> data) {
        if (!db.update(collection, id, data)) {
            return Tasks.forException(new FirebaseFirestoreException("No document " + collection + "/" + id,
                FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.write(collection, id, null, false);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(read()); }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(this::read, listener);
    }

    private DocumentSnapshot read() { return new DocumentSnapshot(this, db.documents(collection).get(id)); }
}
