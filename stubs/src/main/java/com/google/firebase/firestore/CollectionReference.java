// Stand-in for Cloud Firestore (not served here): a collection ("lotes", or "lotes/ID/aplicaciones" below a document).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, List.of(), null, Direction.ASCENDING, null, Long.MAX_VALUE);
    }

    /** A new document with a fresh id, not yet written. */
    public DocumentReference document() { return document(FirebaseFirestore.newId()); }

    public DocumentReference document(String id) { return new DocumentReference(db, path, id); }

    public Task<DocumentReference> add(Map<String, ?> data) {
        DocumentReference ref = document();
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
