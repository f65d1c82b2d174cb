// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

/**
 * One row of a table. Cells hold Long, Double, String, Boolean, a Row (link) or a LinkView.
 */
public class Row {

    private final Table table;
    final int index;
    final Object[] cells;
    boolean attached = true;

    Row(Table table, int index, Object[] cells) {
        this.table = table;
        this.index = index;
        this.cells = cells;
    }

    /**
     * A row's index is fixed when the row is made and stays the same after removals, since a
     * removed row keeps its slot detached; in Realm, the index a row reports can change when other
     * rows of its table are removed.
     */
    public long getIndex() {
        return index;
    }

    public Table getTable() {
        return table;
    }

    public boolean isAttached() {
        synchronized (ImplicitTransaction.LOCK) {
            return attached;
        }
    }

    public Object get(long column) {
        synchronized (ImplicitTransaction.LOCK) {
            if (!attached) {
                throw new IllegalStateException("Row/Object is no longer valid to operate on. Was it deleted?");
            }
            return cells[(int) column];
        }
    }

    private void set(long column, Object value) {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            if (!attached) {
                throw new IllegalStateException("Row/Object is no longer valid to operate on. Was it deleted?");
            }
            cells[(int) column] = value;
        }
    }

    public long getLong(long column) {
        return (Long) get(column);
    }

    public void setLong(long column, long value) {
        set(column, value);
    }

    public double getDouble(long column) {
        return (Double) get(column);
    }

    public void setDouble(long column, double value) {
        set(column, value);
    }

    public String getString(long column) {
        return (String) get(column);
    }

    public void setString(long column, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Null String is not allowed.");
        }
        set(column, value);
    }

    public boolean getBoolean(long column) {
        return (Boolean) get(column);
    }

    public void setBoolean(long column, boolean value) {
        set(column, value);
    }

    public LinkView getLinkList(long column) {
        return (LinkView) get(column);
    }

    public boolean isNullLink(long column) {
        synchronized (ImplicitTransaction.LOCK) {
            Row target = (Row) get(column);
            return target == null || !target.attached;
        }
    }

    public long getLink(long column) {
        return ((Row) get(column)).index;
    }

    public void setLink(long column, long targetIndex) {
        synchronized (ImplicitTransaction.LOCK) {
            set(column, table.getLinkTarget(column).getRow(targetIndex));
        }
    }

    public void nullifyLink(long column) {
        set(column, null);
    }
}
