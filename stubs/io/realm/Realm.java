// In-memory stand-in for the Realm database, used because the real library cannot run here.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handle on one process-wide in-memory store. Every instance, on any thread, sees the same objects
 * (stored objects are the caller's own instances, so changes to them are visible at once). One
 * write transaction runs at a time; cancelTransaction puts back the store and every stored field
 * as they were at beginTransaction.
 */
public class Realm {

    static final Object LOCK = new Object();
    /** Stored objects in insertion order; guarded by LOCK. */
    static final List<RealmObject> objects = new ArrayList<>();

    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> STORED_FIELDS = new ConcurrentHashMap<>();
    private static final List<Registration> listeners = new ArrayList<>();
    private static volatile boolean initialized;

    // Write transaction state, guarded by LOCK.
    private static Thread writer;
    private static List<RealmObject> savedObjects;
    private static Map<RealmObject, Object[]> savedValues;
    private static Map<RealmList<?>, List<RealmObject>> savedLists;

    private static final class Registration {
        final RealmChangeListener<Realm> listener;
        final Handler handler;
        final Realm realm;

        Registration(RealmChangeListener<Realm> listener, Handler handler, Realm realm) {
            this.listener = listener;
            this.handler = handler;
            this.realm = realm;
        }
    }

    private Realm() {
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required");
        }
        initialized = true;
    }

    /** @throws IllegalStateException when init has not run yet */
    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type, null);
    }

    /**
     * Stores the object itself (not a copy), and the objects in its RealmList and RealmObject
     * fields, then returns it. An object already stored is returned as it is.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        store(object);
        return object;
    }

    /** Waits while another live thread holds the write transaction. */
    public void beginTransaction() {
        synchronized (LOCK) {
            Thread current = Thread.currentThread();
            if (writer == current) {
                throw new IllegalStateException("Nested transactions are not allowed");
            }
            while (writer != null && writer.isAlive()) {
                try {
                    LOCK.wait(100);
                } catch (InterruptedException e) {
                    current.interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a transaction", e);
                }
            }
            if (writer != null) {
                restore(); // left open by a thread that has ended
            }
            writer = current;
            snapshot();
        }
    }

    /** Ends the transaction, then posts every change listener to its own thread. */
    public void commitTransaction() {
        List<Registration> targets;
        synchronized (LOCK) {
            endTransaction();
            targets = new ArrayList<>(listeners);
        }
        for (final Registration registration : targets) {
            registration.handler.post(() -> {
                boolean registered;
                synchronized (LOCK) {
                    registered = listeners.contains(registration);
                }
                if (registered) {
                    registration.listener.onChange(registration.realm);
                }
            });
        }
    }

    /** Undoes what the transaction wrote; listeners are not called. */
    public void cancelTransaction() {
        synchronized (LOCK) {
            checkWriter();
            restore();
            endTransaction();
        }
    }

    /** True when the calling thread holds the write transaction. */
    public boolean isInTransaction() {
        synchronized (LOCK) {
            return writer == Thread.currentThread();
        }
    }

    /**
     * Calls the listener on this thread's looper after each commit made by any instance.
     * @throws IllegalStateException on a thread without a Looper
     */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Change listeners need a thread with a Looper");
        }
        synchronized (LOCK) {
            for (Registration registration : listeners) {
                if (registration.listener == listener && registration.handler.getLooper() == looper) {
                    return;
                }
            }
            listeners.add(new Registration(listener, new Handler(looper), this));
        }
    }

    /** Drops the listener, whichever instance or thread added it. */
    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        synchronized (LOCK) {
            listeners.removeIf(registration -> registration.listener == listener);
        }
    }

    /** Nothing to release: the store lives as long as the process. */
    public void close() {
    }

    // Store operations used by RealmObject and RealmList.

    static void store(RealmObject object) {
        synchronized (LOCK) {
            if (object.managed) {
                return;
            }
            objects.add(object);
            object.managed = true;
            for (Field field : storedFields(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmList) {
                    RealmList<?> list = (RealmList<?>) value;
                    list.owner = object;
                    for (RealmObject element : new ArrayList<RealmObject>(list.items)) {
                        if (element != null) {
                            store(element);
                        }
                    }
                } else if (value instanceof RealmObject) {
                    store((RealmObject) value);
                }
            }
        }
    }

    static void delete(RealmObject object) {
        synchronized (LOCK) {
            if (!object.managed) {
                throw new IllegalStateException("Object is not stored in Realm");
            }
            for (int i = objects.size() - 1; i >= 0; i--) {
                if (objects.get(i) == object) {
                    objects.remove(i);
                }
            }
            object.managed = false;
            for (RealmObject holder : objects) {
                for (Field field : storedFields(holder.getClass())) {
                    Object value = get(field, holder);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeSame(object);
                    }
                }
            }
        }
    }

    /** Reads a model field by name; the class and its superclasses are searched. */
    static Object read(Object object, String name) {
        Field field = fields(object.getClass()).get(name);
        if (field == null) {
            throw new IllegalArgumentException(
                    "No field '" + name + "' in " + object.getClass().getName());
        }
        return get(field, object);
    }

    // Transactions.

    private static void checkWriter() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
    }

    private static void endTransaction() {
        checkWriter();
        writer = null;
        savedObjects = null;
        savedValues = null;
        savedLists = null;
        LOCK.notifyAll();
    }

    private static void snapshot() {
        savedObjects = new ArrayList<>(objects);
        savedValues = new IdentityHashMap<>();
        savedLists = new IdentityHashMap<>();
        for (RealmObject object : objects) {
            List<Field> fields = storedFields(object.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = get(fields.get(i), object);
                if (values[i] instanceof RealmList) {
                    RealmList<?> list = (RealmList<?>) values[i];
                    savedLists.put(list, new ArrayList<RealmObject>(list.items));
                }
            }
            savedValues.put(object, values);
        }
    }

    @SuppressWarnings("unchecked")
    private static void restore() {
        for (RealmObject object : objects) {
            object.managed = false;
        }
        objects.clear();
        objects.addAll(savedObjects);
        for (RealmObject object : objects) {
            object.managed = true;
            List<Field> fields = storedFields(object.getClass());
            Object[] values = savedValues.get(object);
            try {
                for (int i = 0; i < values.length; i++) {
                    fields.get(i).set(object, values[i]);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<RealmList<?>, List<RealmObject>> entry : savedLists.entrySet()) {
            RealmList<RealmObject> list = (RealmList<RealmObject>) entry.getKey();
            list.items.clear();
            list.items.addAll(entry.getValue());
        }
    }

    // Reflection.

    /** Non-static fields by name, from the class up to (not including) RealmObject. */
    private static Map<String, Field> fields(Class<?> type) {
        Map<String, Field> found = FIELDS.get(type);
        if (found == null) {
            found = new LinkedHashMap<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !found.containsKey(field.getName())) {
                        field.setAccessible(true);
                        found.put(field.getName(), field);
                    }
                }
            }
            FIELDS.put(type, found);
        }
        return found;
    }

    /** The fields that hold stored data: all but @Ignore ones. */
    private static List<Field> storedFields(Class<?> type) {
        List<Field> stored = STORED_FIELDS.get(type);
        if (stored == null) {
            stored = new ArrayList<>();
            for (Field field : fields(type).values()) {
                if (!field.isAnnotationPresent(Ignore.class)) {
                    stored.add(field);
                }
            }
            STORED_FIELDS.put(type, stored);
        }
        return stored;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
