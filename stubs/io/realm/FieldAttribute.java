package io.realm;

/**
 * Stand-in for Realm Java's io.realm.FieldAttribute: extra properties of a field added through
 * RealmObjectSchema.addField (only the primary key one is used here).
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
