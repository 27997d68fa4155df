/*
 * Upgrades the Realm schema one version at a time. Each if block handles one old version and then
 * increments oldVersion, so the next block also runs. A database at version 0 therefore passes
 * through all four steps in order. newVersion is not read, and databases already at version 4 or
 * higher are left unchanged.
 */
package com.quatanix.ehr.database;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        // Version 0 to 1 adds the gender, birthday and locationId columns to User.
        if (oldVersion == 0) {
            RealmObjectSchema schema = realm.getSchema().get("User");
            schema.addField("gender", String.class);
            schema.addField("birthday", String.class);
            schema.addField("locationId", long.class);
            oldVersion++;

        }

        // Version 1 to 2 adds thumbDown to LocalSongInfo.
        if (oldVersion == 1) {
            RealmObjectSchema schema = realm.getSchema().get("LocalSongInfo");
            schema.addField("thumbDown", boolean.class);
            oldVersion++;
        }

        // Version 2 to 3 adds the string id column to User.
        if (oldVersion == 2) {
            RealmObjectSchema schema = realm.getSchema().get("User");
            schema.addField("id", String.class);
            oldVersion++;
        }

        // Version 3 creates the RealmInt, Alarm and SleepTimer schemas from scratch.
        if (oldVersion == 3) {

            // RealmInt must be created first because Alarm's days list refers to this schema
            // object.
            RealmObjectSchema scheduleWeekdays = realm.getSchema().create("RealmInt")
                    .addField("value", int.class);

            realm.getSchema().create("Alarm")
                    .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("on", boolean.class)
                    .addField("time", long.class)
                    .addField("repeatAfter", long.class)
                    .addField("channelId", int.class)
                    .addRealmListField("days", scheduleWeekdays);

            realm.getSchema().create("SleepTimer")
                    .addField("on", boolean.class)
                    .addField("time", long.class);

        }



    }
}
