// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * List field of a model object. Once its owner is stored, elements added to it are stored too.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    final ArrayList<E> items = new ArrayList<>();
    /** The stored object holding this list; set by Realm when the owner is stored. */
    RealmObject owner;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        storeIfOwned(element);
        items.add(index, element);
        modCount++;
    }

    @Override
    public E set(int index, E element) {
        storeIfOwned(element);
        return items.set(index, element);
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    /** A query over this list's current elements; its results follow later changes to the list. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        // Runs even when the list has no stored owner, unlike Realm, which throws
        // UnsupportedOperationException for an unmanaged list.
        Class<E> type = (Class<E>) RealmObject.class;
        return new RealmQuery<>(type, this);
    }

    private void storeIfOwned(E element) {
        if (owner != null && owner.managed && element != null) {
            Realm.store(element);
        }
    }

    /** Drops every occurrence of the object, matched by identity. */
    boolean removeSame(Object object) {
        boolean found = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == object) {
                items.remove(i);
                found = true;
            }
        }
        if (found) {
            modCount++;
        }
        return found;
    }
}
