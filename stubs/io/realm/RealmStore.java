package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

/**
 * Part of the io.realm stand-in, in place of Realm Java's native storage engine: the in-memory
 * store behind every Realm opened on one file path. It keeps, per model class, the stored
 * instances in storing order; the persisted fields of a class are its non-static, non-transient
 * fields, read and written by reflection. One thread at a time may write, between
 * beginTransaction and commitTransaction or cancelTransaction; every operation holds the store's
 * lock.
 */
final class RealmStore {

    /**
     * Stores live only in this map for the life of the process, keyed by path, so nothing is
     * written to disk and all data is gone after a restart, unlike Realm Java, which keeps a Realm
     * in the file at that path.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Field[]> FIELDS = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private RealmSchema schema = new RealmSchema();
    private long schemaVersion;
    private Thread writer;
    private Snapshot snapshot;

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * The store of the configuration's path; a new store starts at the configuration's schema
     * version.
     */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.path);
            if (store == null) {
                store = new RealmStore(configuration.schemaVersion);
                STORES.put(configuration.path, store);
            }
        }
        store.migrate(configuration);
        return store;
    }

    /**
     * Runs the configuration's migration when its schema version is higher than the store's. With
     * deleteRealmIfMigrationNeeded, a missing or failing migration drops all data instead.
     */
    private synchronized void migrate(RealmConfiguration configuration) {
        // A configuration whose schema version is lower than the store's is simply accepted here,
        // whereas Realm Java refuses to open the Realm with an IllegalArgumentException.
        if (configuration.schemaVersion <= schemaVersion) {
            return;
        }
        try {
            if (configuration.migration == null) {
                // Realm Java reports a missing migration with RealmMigrationNeededException; this
                // stub throws a plain IllegalStateException instead.
                throw new IllegalStateException("Migration is required from schema version "
                        + schemaVersion + " to " + configuration.schemaVersion);
            }
            configuration.migration.migrate(new DynamicRealm(schema), schemaVersion, configuration.schemaVersion);
        } catch (RuntimeException e) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw e;
            }
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    unmanage(object);
                }
            }
            tables.clear();
            schema = new RealmSchema();
        }
        schemaVersion = configuration.schemaVersion;
    }

    // ===========================================================
    // Transactions
    // ===========================================================

    synchronized void beginTransaction() {
        Thread current = Thread.currentThread();
        if (writer == current) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                current.interrupt();
                throw new IllegalStateException("Interrupted while waiting to write", e);
            }
        }
        writer = current;
        snapshot = new Snapshot();
    }

    synchronized void commitTransaction() {
        checkInTransaction();
        endTransaction();
    }

    synchronized void cancelTransaction() {
        checkInTransaction();
        snapshot.restore();
        endTransaction();
    }

    private void endTransaction() {
        writer = null;
        snapshot = null;
        notifyAll();
    }

    private void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ===========================================================
    // Writing
    // ===========================================================

    synchronized <E extends RealmObject> E copy(E object, boolean update) {
        checkInTransaction();
        return store(object, update);
    }

    /**
     * Stores an object put into a stored object's RealmList, by primary key when it has one.
     */
    synchronized <E extends RealmObject> E element(E object) {
        checkInTransaction();
        return store(object, primaryKey(object.getClass()) != null);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E store(E object, boolean update) {
        if (object.store == this) {
            return object;
        }
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        if (update && key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getName());
        }
        if (key != null) {
            Object value = read(key, object);
            for (RealmObject stored : table(clazz)) {
                if (Objects.equals(read(key, stored), value)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                    copyFields(object, stored);
                    return (E) stored;
                }
            }
        }
        // The caller's own instance becomes the stored, managed object, so later edits to it
        // change stored data even outside a transaction, unlike Realm Java, where copyToRealm
        // leaves the argument unmanaged and returns a separate managed copy.
        table(clazz).add(object);
        object.store = this;
        // A stored object's lists are never null; each gets a list of its own whose objects are
        // stored.
        for (Field field : fields(clazz)) {
            if (isList(field)) {
                RealmList<RealmObject> contents = (RealmList<RealmObject>) read(field, object);
                RealmList<RealmObject> list = new RealmList<>();
                list.store = this;
                write(field, object, list);
                if (contents != null) {
                    list.addAll(contents);
                }
            }
        }
        return object;
    }

    /**
     * Copies every field value into the stored object; its lists get the source's objects (a null
     * list empties them). Objects that leave a list stay stored.
     */
    @SuppressWarnings("unchecked")
    private void copyFields(RealmObject source, RealmObject target) {
        for (Field field : fields(source.getClass())) {
            Object value = read(field, source);
            if (isList(field)) {
                List<RealmObject> contents = value == null
                        ? new ArrayList<>() : new ArrayList<>((List<RealmObject>) value);
                RealmList<RealmObject> list = (RealmList<RealmObject>) read(field, target);
                list.clear();
                list.addAll(contents);
            } else {
                write(field, target, value);
            }
        }
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        if (object.store != this) {
            throw new IllegalStateException("Object not managed by this Realm, so it cannot be removed.");
        }
        table(object.getClass()).removeIf(stored -> stored == object);
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject stored : table) {
                for (Field field : fields(stored.getClass())) {
                    if (isList(field)) {
                        ((RealmList<?>) read(field, stored)).removeObject(object);
                    }
                }
            }
        }
        unmanage(object);
    }

    private void unmanage(RealmObject object) {
        object.store = null;
        for (Field field : fields(object.getClass())) {
            if (isList(field)) {
                RealmList<?> list = (RealmList<?>) read(field, object);
                if (list != null) {
                    list.store = null;
                }
            }
        }
    }

    // ===========================================================
    // Reading
    // ===========================================================

    /**
     * The stored objects of the class whose named fields equal the values, in storing order; only
     * the first when first is true.
     */
    synchronized <E extends RealmObject> List<E> find(Class<E> clazz, List<String> fieldNames,
                                                      List<Object> values, boolean first) {
        Field[] conditions = new Field[fieldNames.size()];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = field(clazz, fieldNames.get(i));
        }
        List<E> found = new ArrayList<>();
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            return found;
        }
        for (RealmObject object : table) {
            boolean matches = true;
            for (int i = 0; i < conditions.length && matches; i++) {
                matches = Objects.equals(read(conditions[i], object), values.get(i));
            }
            if (matches) {
                found.add(clazz.cast(object));
                if (first) {
                    break;
                }
            }
        }
        return found;
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
            // The schema gains a class only when the first object of that class is stored, while
            // in Realm Java the schema lists every model class as soon as the Realm is opened.
            addToSchema(clazz);
        }
        return table;
    }

    private void addToSchema(Class<?> clazz) {
        if (schema.get(clazz.getSimpleName()) != null) {
            return;
        }
        RealmObjectSchema objectSchema = schema.create(clazz.getSimpleName());
        for (Field field : fields(clazz)) {
            String type = field.getType().getSimpleName();
            if (isList(field)) {
                Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                type = "RealmList<" + element.getSimpleName() + ">";
            }
            objectSchema.addField(field.getName(), type, field.isAnnotationPresent(PrimaryKey.class));
        }
    }

    // ===========================================================
    // Reflection
    // ===========================================================

    /**
     * The persisted fields of a model class: its own and its superclasses' below RealmObject,
     * leaving out static, transient and synthetic ones.
     */
    private static Field[] fields(Class<?> clazz) {
        synchronized (FIELDS) {
            Field[] fields = FIELDS.get(clazz);
            if (fields == null) {
                List<Field> found = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            found.add(field);
                        }
                    }
                }
                fields = found.toArray(new Field[0]);
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static boolean isList(Field field) {
        return RealmList.class.isAssignableFrom(field.getType());
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store as a write transaction found it: which objects each table held, every stored
     * object's field values and every stored list's contents.
     */
    private final class Snapshot {

        private final Map<Class<?>, List<RealmObject>> savedTables = new LinkedHashMap<>();
        private final Map<RealmObject, Object[]> savedValues = new IdentityHashMap<>();
        private final Map<RealmList<RealmObject>, List<RealmObject>> savedLists = new IdentityHashMap<>();

        @SuppressWarnings("unchecked")
        Snapshot() {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                Field[] fields = fields(entry.getKey());
                for (RealmObject object : entry.getValue()) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = read(fields[i], object);
                        if (isList(fields[i])) {
                            RealmList<RealmObject> list = (RealmList<RealmObject>) values[i];
                            savedLists.put(list, new ArrayList<>(list));
                        }
                    }
                    savedValues.put(object, values);
                }
            }
        }

        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!savedValues.containsKey(object)) {
                        unmanage(object);
                    }
                }
            }
            tables.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : savedTables.entrySet()) {
                tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
                RealmObject object = entry.getKey();
                Field[] fields = fields(object.getClass());
                for (int i = 0; i < fields.length; i++) {
                    write(fields[i], object, entry.getValue()[i]);
                }
                object.store = RealmStore.this;
            }
            for (Map.Entry<RealmList<RealmObject>, List<RealmObject>> entry : savedLists.entrySet()) {
                entry.getKey().reset(entry.getValue());
                entry.getKey().store = RealmStore.this;
            }
        }
    }
}
