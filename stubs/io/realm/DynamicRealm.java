package io.realm;

/**
 * Stand-in for Realm Java's io.realm.DynamicRealm: the class-less view of a store that a
 * RealmMigration gets. Only its schema is reachable, as Migration uses nothing else.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
