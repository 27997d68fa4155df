package io.realm;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Realm Java's io.realm.Realm, whose native library and bytecode enhancer cannot run
 * on the JVM: a handle on an in-memory object store. A store lives as long as the process, one per
 * file path (the app's files directory plus the configuration's name), so every instance opened
 * with the same configuration sees the same objects. The store keeps the very instances handed to
 * it, so, as with Realm's managed objects, setters called on a stored or found object change what
 * is stored.
 */
public class Realm {

    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    static synchronized File getFilesDir() {
        if (context == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Opens the configuration's store, creating it on first use and migrating it when the
     * configuration's schema version is higher than the store's.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.open(configuration));
    }

    /**
     * Any thread may use this instance here; Realm throws when an instance is used off the thread
     * that opened it.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Starts a write transaction. Waits while another thread writes; a second begin on the same
     * thread is an error.
     */
    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    /**
     * Ends the write transaction and puts back every stored object, field value and list as they
     * were when it began.
     */
    public void cancelTransaction() {
        store.cancelTransaction();
    }

    /**
     * Stores a new object (and the objects in its RealmList fields) and returns it. An object with
     * a primary key that is already stored is an error.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store.copy(object, false);
    }

    /**
     * Stores a new object, or, when an object with the same primary key is stored, copies this
     * one's field values into the stored object. Returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copy(object, true);
    }
}
