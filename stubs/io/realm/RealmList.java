package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for Realm Java's io.realm.RealmList: a list of model objects. While it is the list of a
 * stored object, every object put into it is stored too (by primary key when its class has one),
 * and deleting a stored object takes it out of the list.
 */
public class RealmList<E extends RealmObject> extends ArrayList<E> {

    /**
     * The store of the object owning this list, or null while that object is unmanaged.
     */
    transient RealmStore store;

    public RealmList() {
    }

    @Override
    public boolean add(E object) {
        return super.add(manage(object));
    }

    @Override
    public void add(int index, E object) {
        super.add(index, manage(object));
    }

    @Override
    public E set(int index, E object) {
        return super.set(index, manage(object));
    }

    @Override
    public boolean addAll(Collection<? extends E> objects) {
        return super.addAll(manageAll(objects));
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> objects) {
        return super.addAll(index, manageAll(objects));
    }

    private E manage(E object) {
        RealmStore owner = store;
        return owner == null ? object : owner.element(object);
    }

    private List<E> manageAll(Collection<? extends E> objects) {
        List<E> managed = new ArrayList<>(objects.size());
        for (E object : objects) {
            managed.add(manage(object));
        }
        return managed;
    }

    /**
     * Takes every reference to the object out, storing nothing.
     */
    void removeObject(RealmObject object) {
        removeIf(element -> element == object);
    }

    /**
     * Puts the given contents back, storing nothing.
     */
    void reset(List<E> contents) {
        super.clear();
        super.addAll(contents);
    }
}
