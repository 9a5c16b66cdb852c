// Stand-in for Cloud Firestore (not served here): a document's fields as read (null data: no such document).
// Whole numbers read back as Long, others as Double; toObject maps the fields with Gson.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {
    private static final Gson GSON = new Gson();

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() { return reference.getId(); }

    public DocumentReference getReference() { return reference; }

    public boolean exists() { return data != null; }

    public Map<String, Object> getData() { return data == null ? null : new LinkedHashMap<>(data); }

    public Object get(String field) { return data == null ? null : data.get(field); }

    public String getString(String field) { return (String) get(field); }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public <T> T toObject(Class<T> type) { return data == null ? null : GSON.fromJson(GSON.toJsonTree(data), type); }
}
