// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Live, read-only query results: size and items are recomputed on each access, so writes made
 * after the query show up. Iteration walks the results as they were when it started.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final Class<E> type;

    RealmResults(Class<E> type, RealmQuery<E> query) {
        this.type = type;
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.evaluate().get(index);
    }

    @Override
    public int size() {
        return query.evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(query.evaluate()).iterator();
    }

    /** The same results ordered ascending by the field. */
    public RealmResults<E> sort(String field) {
        return new RealmResults<>(type, query.copy(field));
    }

    /** A query over these results; its own results follow them. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(type, this);
    }

    /** @throws IndexOutOfBoundsException when the results are empty */
    public E first() {
        List<E> items = query.evaluate();
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results");
        }
        return items.get(0);
    }

    /** @throws IndexOutOfBoundsException when the results are empty */
    public E last() {
        List<E> items = query.evaluate();
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results");
        }
        return items.get(items.size() - 1);
    }
}
