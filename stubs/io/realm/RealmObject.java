// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

/**
 * Base class of stored model classes. Their non-static fields (except @Ignore ones) are the stored
 * data; queries read them by name through reflection.
 */
public abstract class RealmObject {

    /** True while the object is in the store. */
    boolean managed;

    public RealmObject() {
    }

    /** Removes this object from the store and from every stored RealmList that holds it. */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
