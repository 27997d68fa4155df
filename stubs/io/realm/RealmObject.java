package io.realm;

/**
 * Stand-in for Realm Java's io.realm.RealmObject: base of the model classes. An object is managed
 * while its store keeps it.
 */
public abstract class RealmObject {

    /**
     * The store keeping this object, or null while it is unmanaged.
     */
    transient RealmStore store;

    /**
     * Removes this object from its store and from every stored RealmList that holds it (objects it
     * links to stay stored). Needs a write transaction.
     */
    public final void deleteFromRealm() {
        RealmStore owner = store;
        if (owner == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        owner.delete(this);
    }
}
