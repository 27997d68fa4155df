/*
 * Realm-persisted alarm holding a string key, an on flag, a time, a repeat interval, a list of day
 * values and a channel id. Its fields mirror the "Alarm" schema that Migration creates at version
 * 3. Any renamed or retyped field must therefore be matched there.
 */
package com.quatanix.ehr.database;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Alarm extends RealmObject {

    /**
     * Realm primary key, so two alarms in one Realm cannot share a uuid.
     */
    @PrimaryKey
    private String uuid;


    private boolean on;
    private long time;
    private long repeatAfter;
    /**
     * Each day is a RealmInt object wrapping one int value.
     */
    private RealmList<RealmInt> days;

    private int channelId;

    public Alarm() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public long getRepeatAfter() {
        return repeatAfter;
    }

    public void setRepeatAfter(long repeatAfter) {
        this.repeatAfter = repeatAfter;
    }

    public RealmList<RealmInt> getDays() {
        return days;
    }

    public void setDays(RealmList<RealmInt> days) {
        this.days = days;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
}
