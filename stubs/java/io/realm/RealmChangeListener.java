// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

/**
 * Called on the thread that registered it, after each committed write transaction.
 */
public interface RealmChangeListener {
    void onChange();
}
