package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Realm Java's io.realm.RealmResults: the objects a query found, in the order they
 * were stored. It is a snapshot, so callers may delete its objects while walking it.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        // A fixed copy; Realm's RealmResults update live.
        super(objects);
    }
}
