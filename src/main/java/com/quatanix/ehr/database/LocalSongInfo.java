/*
 * Realm record keyed by an int song id, holding a sync-needed flag and thumbs-up and thumbs-down
 * flags. The two thumb flags are separate booleans, and nothing here stops both from being true.
 * The thumbDown column is added by Migration when upgrading from version 1.
 */
package com.quatanix.ehr.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LocalSongInfo extends RealmObject {

    @PrimaryKey
    private int id;

    private boolean syncRequired;

    private boolean thumbUp;

    private boolean thumbDown;

    public LocalSongInfo(){

    }

    public boolean isThumbDown() {
        return thumbDown;
    }

    public void setThumbDown(boolean thumbDown) {
        this.thumbDown = thumbDown;
    }

    public boolean isSyncRequired() {
        return syncRequired;
    }

    public void setSyncRequired(boolean syncRequired) {
        this.syncRequired = syncRequired;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isThumbUp() {
        return thumbUp;
    }

    public void setThumbUp(boolean thumbUp) {
        this.thumbUp = thumbUp;
    }
}
