/*
 * Keeps a per-song thumbs-up flag and a sync flag in Realm, keyed by song id, and creates a
 * default entry the first time a song is looked up.
 */
package com.quatanix.ehr.app;

import android.content.Context;

import com.quatanix.ehr.database.LocalSongInfo;

import io.realm.Realm;

public class UserPreferences {
    private Realm realm;
    private Context ctx;

    public UserPreferences(Realm realm, Context ctx) {
        this.realm = realm;
        this.ctx = ctx;
    }

    /**
     * Writes a new object carrying this id, so copyToRealmOrUpdate replaces any stored row for the
     * song instead of adding a second one.
     */
    public void updateSongThumbs(int songId, boolean liked, boolean sync) {
        realm.beginTransaction();
        LocalSongInfo localItem = new LocalSongInfo();
        localItem.setId(songId);
        localItem.setThumbUp(liked);
        localItem.setSyncRequired(sync);
        realm.copyToRealmOrUpdate(localItem);
        realm.commitTransaction();
    }

    public LocalSongInfo getSongInfo(int songId) {
        LocalSongInfo localItem = realm.where(LocalSongInfo.class).equalTo("id", songId).findFirst();

        // With no stored row yet, a not-liked, no-sync entry is written so that later lookups find
        // it.
        if (localItem == null) {
            localItem = createNewEntry(songId);
        }

        return localItem;
    }

    private LocalSongInfo createNewEntry(int songId) {
        realm.beginTransaction();
        LocalSongInfo localItem = new LocalSongInfo();
        localItem.setId(songId);
        localItem.setThumbUp(false);
        localItem.setSyncRequired(false);
        realm.copyToRealmOrUpdate(localItem);
        realm.commitTransaction();

        return localItem;
    }
}
