// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One in-memory store for the whole process, shared by every thread. Stored objects are the
 * generated io.realm.[Model]RealmProxy classes, bound to a row; each table is built by its proxy's
 * initTable when the model is first used. Writes must happen inside beginTransaction and
 * commitTransaction, which one thread at a time may hold.
 */
public class Realm {

    /** Column index by model simple name and field name, read by the proxies' accessors. */
    static final Map<String, Map<String, Long>> columnIndices = new ConcurrentHashMap<String, Map<String, Long>>();

    private static final Realm INSTANCE = new Realm();
    private static final ImplicitTransaction transaction = new ImplicitTransaction();
    private static final Set<String> initialized = new HashSet<String>();
    /** Listeners by the looper of the thread that added them. */
    private static final Map<Looper, Notifier> notifiers = new HashMap<Looper, Notifier>();

    private Realm() {
    }

    /** The context is not needed: the store lives in memory. */
    public static Realm getInstance(Context context) {
        return INSTANCE;
    }

    /** Instances are shared and stay usable, so there is nothing to close. */
    public void close() {
    }

    void checkIfValid() {
        // Every instance stays valid for the life of the process.
    }

    public String getPath() {
        return "default.realm";
    }

    public void beginTransaction() {
        ImplicitTransaction.WRITE.lock();
    }

    public void commitTransaction() {
        ImplicitTransaction.WRITE.unlock();
        if (ImplicitTransaction.WRITE.isHeldByCurrentThread()) {
            return;
        }
        synchronized (notifiers) {
            for (Notifier notifier : notifiers.values()) {
                notifier.post();
            }
        }
    }

    /** Calls the listener on this thread's looper after each commit; a thread without a looper gets no calls. */
    public void addChangeListener(RealmChangeListener listener) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return;
        }
        synchronized (notifiers) {
            Notifier notifier = notifiers.get(looper);
            if (notifier == null) {
                notifier = new Notifier(new Handler(looper));
                notifiers.put(looper, notifier);
            }
            if (!notifier.listeners.contains(listener)) {
                notifier.listeners.add(listener);
            }
        }
    }

    /** Stops the calls to a listener added on this thread. */
    public void removeChangeListener(RealmChangeListener listener) {
        synchronized (notifiers) {
            Notifier notifier = notifiers.get(Looper.myLooper());
            if (notifier != null) {
                notifier.listeners.remove(listener);
            }
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        Table table = getTable(clazz);
        return get(clazz, table.addEmptyRow().getIndex());
    }

    /** Copies a plain object, and the objects it links to, into new rows. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        Class<?> clazz = object.getClass();
        getTable(clazz);
        try {
            Method copyOrUpdate = proxyClass(clazz).getMethod("copyOrUpdate", Realm.class, clazz, boolean.class);
            return (E) copyOrUpdate.invoke(null, this, object, false);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RealmException("Could not copy " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not copy " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz, RealmQuery.source(getTable(clazz)));
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    /** The model's table, built through its proxy's initTable on first use. */
    @SuppressWarnings("unchecked")
    Table getTable(Class<?> clazz) {
        String name = clazz.getSimpleName();
        synchronized (ImplicitTransaction.LOCK) {
            if (!initialized.contains(name)) {
                try {
                    Class<?> proxy = proxyClass(clazz);
                    Table table = (Table) proxy.getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
                    Map<String, Long> indices = new HashMap<String, Long>();
                    for (String field : (List<String>) proxy.getMethod("getFieldNames").invoke(null)) {
                        indices.put(field, table.getColumnIndex(field));
                    }
                    columnIndices.put(name, indices);
                } catch (ReflectiveOperationException e) {
                    throw new RealmException("Could not build the table of " + clazz.getName(), e);
                }
                initialized.add(name);
            }
            return transaction.getTable("class_" + name);
        }
    }

    /** A new proxy bound to the row. */
    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        Table table = getTable(clazz);
        try {
            E object = clazz.cast(proxyClass(clazz).getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = table.getRow(rowIndex);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create the proxy of " + clazz.getName(), e);
        }
    }

    private static Class<?> proxyClass(Class<?> clazz) throws ClassNotFoundException {
        return Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
    }

    /** Runs one looper's listeners, posting at most one pending call at a time. */
    private static class Notifier implements Runnable {
        final Handler handler;
        final List<RealmChangeListener> listeners = new CopyOnWriteArrayList<RealmChangeListener>();

        Notifier(Handler handler) {
            this.handler = handler;
        }

        /** A call dropped with its looper's queue (no flag left behind) does not stop later ones. */
        void post() {
            handler.removeCallbacks(this);
            handler.post(this);
        }

        @Override
        public void run() {
            for (RealmChangeListener listener : listeners) {
                listener.onChange();
            }
        }
    }
}
