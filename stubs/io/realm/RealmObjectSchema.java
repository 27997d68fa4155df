package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Realm Java's io.realm.RealmObjectSchema: one class of a RealmSchema, its field names
 * mapped to their types ("int", "String", "RealmList&lt;RealmInt&gt;", ...) and its primary key.
 */
public class RealmObjectSchema {

    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * Adds a field of the given type; a field of that name must not exist yet.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // Only PRIMARY_KEY is kept here; Realm also applies INDEXED and REQUIRED.
        return addField(fieldName, fieldType.getSimpleName(),
                Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY));
    }

    /**
     * Adds a field holding a list of objects of the given class.
     */
    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addField(fieldName, "RealmList<" + objectSchema.className + ">", false);
    }

    RealmObjectSchema addField(String fieldName, String typeName, boolean primaryKey) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, typeName);
        if (primaryKey) {
            this.primaryKey = fieldName;
        }
        return this;
    }
}
