package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm Java's io.realm.RealmQuery: the stored objects of one class whose fields
 * equal every value given through equalTo.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value);
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        // Unknown field names fail only when the query runs; Realm's equalTo rejects them.
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /**
     * @return the first match in storing order, or null
     */
    public E findFirst() {
        List<E> found = store.find(clazz, fieldNames, values, true);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store.find(clazz, fieldNames, values, false));
    }
}
