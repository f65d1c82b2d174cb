// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

import io.realm.internal.Row;

/**
 * Base of the model classes. A plain model object has no realm and no row; a stored one is a
 * generated proxy bound to its row.
 */
public abstract class RealmObject {

    protected Realm realm;
    protected Row row;

    /** Removes the row, which also drops it from every RealmList that holds it. */
    public void removeFromRealm() {
        if (row == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.checkIfValid();
        row.getTable().remove(row.getIndex());
    }

    public boolean isValid() {
        return row != null && row.isAttached();
    }
}
