package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Realm Java's io.realm.RealmSchema: the store's class names and, for each, its
 * fields. The store adds a model class when it first keeps an object of it; a migration reads and
 * extends the schema by name.
 */
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema() {
    }

    /**
     * @return the schema of the named class, or null when the store has no such class
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * Adds an empty class; a class of that name must not exist yet.
     */
    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }
}
