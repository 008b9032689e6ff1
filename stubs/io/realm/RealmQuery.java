// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Filter over the stored objects of one class, or over a RealmList's or RealmResults' elements.
 * Conditions name model fields; each call adds a condition and returns this query.
 */
public class RealmQuery<E extends RealmObject> {

    private static final int EQUAL = 0;
    private static final int AT_LEAST = 1;
    private static final int BELOW = 2;

    private final Class<E> type;
    /** Elements to filter, or null for every stored object of the type. */
    private final List<E> source;
    private final List<Object[]> conditions = new ArrayList<>();
    private String sortField;

    RealmQuery(Class<E> type, List<E> source) {
        this.type = type;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, EQUAL, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, AT_LEAST, value);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, BELOW, value);
    }

    /** Orders the results ascending by the field; objects with equal values keep store order. */
    public RealmQuery<E> sort(String field) {
        sortField = field;
        return this;
    }

    /** Live results: each access runs this query again against the current data. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(type, copy(sortField));
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    RealmQuery<E> copy(String sort) {
        RealmQuery<E> query = new RealmQuery<>(type, source);
        query.conditions.addAll(conditions);
        query.sortField = sort;
        return query;
    }

    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        // Unlike Realm, which throws IllegalStateException when a query or its results are used
        // from another thread, this stub runs on any thread under one lock.
        synchronized (Realm.LOCK) {
            List<?> candidates = source != null ? new ArrayList<>(source) : Realm.objects;
            for (Object object : candidates) {
                if (type.isInstance(object) && matches(object)) {
                    found.add(type.cast(object));
                }
            }
        }
        if (sortField != null) {
            final String field = sortField;
            Collections.sort(found, (a, b) -> compare(Realm.read(a, field), Realm.read(b, field)));
        }
        return found;
    }

    private RealmQuery<E> add(String field, int op, Object value) {
        conditions.add(new Object[] {field, op, value});
        return this;
    }

    private boolean matches(Object object) {
        for (Object[] condition : conditions) {
            Object value = Realm.read(object, (String) condition[0]);
            int op = (Integer) condition[1];
            if (op == EQUAL) {
                if (!same(value, condition[2])) {
                    return false;
                }
            } else {
                if (value == null) {
                    return false;
                }
                long difference = Long.compare(toLong(value), (Long) condition[2]);
                if (op == AT_LEAST ? difference < 0 : difference >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean same(Object value, Object argument) {
        if (isWhole(value) && isWhole(argument)) {
            return toLong(value) == toLong(argument);
        }
        return Objects.equals(value, argument);
    }

    private static boolean isWhole(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof Date;
    }

    private static long toLong(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
