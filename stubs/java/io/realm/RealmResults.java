// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

/**
 * The rows a query matches, kept live: after any change to the store the query runs again on the
 * next access, so a row that was removed, or no longer matches, has left the results.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private final RealmQuery.Condition where;
    private final Comparator<Row> order;
    private List<Row> rows;
    private long version;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query, RealmQuery.Condition where, Comparator<Row> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
        this.where = where;
        this.order = order;
    }

    /** The matching rows as of the last change. */
    List<Row> rows() {
        synchronized (ImplicitTransaction.LOCK) {
            if (rows == null || version != ImplicitTransaction.getVersion()) {
                version = ImplicitTransaction.getVersion();
                rows = query.run(where);
                RealmQuery.sort(rows, order);
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return realm.get(clazz, rows().get(location).getIndex());
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Removes every matching object from the Realm. */
    @Override
    public void clear() {
        for (Row row : rows()) {
            row.getTable().remove(row.getIndex());
        }
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, new RealmQuery.Source() {
            public List<Row> rows() {
                return RealmResults.this.rows();
            }
        });
    }

    /** The largest value of the field, or 0 when there are no results. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    /** The smallest value of the field, or 0 when there are no results. */
    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    @SuppressWarnings("unchecked")
    private Number extreme(String fieldName, int sign) {
        Table table = realm.getTable(clazz);
        long column = table.getColumnIndex(fieldName);
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + table.getName());
        }
        Number result = null;
        for (Row row : rows()) {
            Number value = (Number) row.get(column);
            if (result == null || sign * ((Comparable<Number>) value).compareTo(result) > 0) {
                result = value;
            }
        }
        return result != null ? result : 0;
    }
}
