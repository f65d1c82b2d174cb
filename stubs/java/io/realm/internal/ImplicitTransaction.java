// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The tables of the one in-memory store, by name ("class_" + model name).
 */
public class ImplicitTransaction {

    /** Guards every table, row and link list; held only for single reads and writes. */
    public static final Object LOCK = new Object();
    /** Held by the writing thread from beginTransaction to commitTransaction. */
    public static final ReentrantLock WRITE = new ReentrantLock();
    /** Counts changes, so query results know when to run their query again. Guarded by LOCK. */
    static long version;

    private final Map<String, Table> tables = new HashMap<String, Table>();

    public boolean hasTable(String name) {
        synchronized (LOCK) {
            return tables.containsKey(name);
        }
    }

    /** Creates the table when it is absent. */
    public Table getTable(String name) {
        synchronized (LOCK) {
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(name);
                tables.put(name, table);
            }
            return table;
        }
    }

    public static long getVersion() {
        synchronized (LOCK) {
            return version;
        }
    }

    /** Called under LOCK before each change of data. */
    static void changed() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        version++;
    }
}
