package io.realm;

import java.io.File;

/**
 * Stand-in for Realm Java's io.realm.RealmConfiguration: which store Realm.getInstance opens (the
 * file name under the app's files directory) and how it is brought to the schema version.
 */
public class RealmConfiguration {

    final String path;
    final long schemaVersion;
    final RealmMigration migration;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.path = new File(builder.directory, builder.name).getPath();
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;

        /**
         * Realm.init must have run, since the store lives in the app's files directory.
         */
        public Builder() {
            this.directory = Realm.getFilesDir();
        }

        public Builder name(String filename) {
            // A null or empty name is kept here; Realm throws IllegalArgumentException.
            this.name = filename;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /**
         * When the migration is missing or fails, the store's data is dropped instead.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept here; Realm throws IllegalArgumentException.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
