package io.realm;

/**
 * Stand-in for Realm Java's io.realm.RealmMigration: run by Realm.getInstance when a store is
 * opened with a configuration whose schemaVersion is above the store's.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
