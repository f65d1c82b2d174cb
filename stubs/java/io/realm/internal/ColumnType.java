// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

public enum ColumnType {
    BOOLEAN, INTEGER, DOUBLE, STRING, LINK, LINK_LIST
}
