/*
 * Realm record with an on flag and a time and no primary key. Its schema is created with exactly
 * these two fields by Migration at version 3.
 */
package com.quatanix.ehr.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class SleepTimer extends RealmObject {

    private boolean on;
    private long time;

    public SleepTimer() {
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
