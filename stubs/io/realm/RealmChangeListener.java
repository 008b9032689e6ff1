// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

/** Called on the thread that registered it, after each committed transaction. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
