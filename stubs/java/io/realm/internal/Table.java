// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the in-memory store. A row's index is its position in rows and never changes: a
 * removed row stays there, detached, so indices held by links and proxies stay right.
 */
public class Table {

    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private final List<Table> linkTargets = new ArrayList<Table>();
    final List<Row> rows = new ArrayList<Row>();
    private long primaryKey = -2;

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        return addColumnLink(type, name, null);
    }

    public long addColumnLink(ColumnType type, String name, Table target) {
        synchronized (ImplicitTransaction.LOCK) {
            columnNames.add(name);
            columnTypes.add(type);
            linkTargets.add(target);
            return columnNames.size() - 1;
        }
    }

    /** An empty name means no primary key. */
    public void setPrimaryKey(String name) {
        primaryKey = name.isEmpty() ? -2 : getColumnIndex(name);
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public boolean hasPrimaryKey() {
        return primaryKey >= 0;
    }

    public long getColumnCount() {
        synchronized (ImplicitTransaction.LOCK) {
            return columnNames.size();
        }
    }

    public String getColumnName(long column) {
        synchronized (ImplicitTransaction.LOCK) {
            return columnNames.get((int) column);
        }
    }

    public ColumnType getColumnType(long column) {
        synchronized (ImplicitTransaction.LOCK) {
            return columnTypes.get((int) column);
        }
    }

    /** -1 when there is no such column. */
    public long getColumnIndex(String name) {
        synchronized (ImplicitTransaction.LOCK) {
            return columnNames.indexOf(name);
        }
    }

    public Table getLinkTarget(long column) {
        synchronized (ImplicitTransaction.LOCK) {
            return linkTargets.get((int) column);
        }
    }

    public Row getRow(long index) {
        synchronized (ImplicitTransaction.LOCK) {
            return rows.get((int) index);
        }
    }

    /** Index of the first row holding value in the column, or -1. */
    public long findFirstLong(long column, long value) {
        synchronized (ImplicitTransaction.LOCK) {
            for (Row row : rows) {
                if (row.attached && (Long) row.cells[(int) column] == value) {
                    return row.index;
                }
            }
            return -1;
        }
    }

    /** The rows not removed, in the order they were added. */
    public List<Row> rows() {
        synchronized (ImplicitTransaction.LOCK) {
            List<Row> result = new ArrayList<Row>();
            for (Row row : rows) {
                if (row.attached) {
                    result.add(row);
                }
            }
            return result;
        }
    }

    /** A row with 0, 0.0, "", false, no link and empty link lists. */
    public Row addEmptyRow() {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            Object[] cells = new Object[columnNames.size()];
            for (int i = 0; i < cells.length; i++) {
                switch (columnTypes.get(i)) {
                    case INTEGER: cells[i] = 0L; break;
                    case DOUBLE: cells[i] = 0.0; break;
                    case STRING: cells[i] = ""; break;
                    case BOOLEAN: cells[i] = false; break;
                    case LINK_LIST: cells[i] = new LinkView(linkTargets.get(i)); break;
                    default: cells[i] = null;
                }
            }
            Row row = new Row(this, rows.size(), cells);
            rows.add(row);
            return row;
        }
    }

    /** Detaches the row. Links to it drop out of link lists and single links when next read. */
    public void remove(long index) {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            rows.get((int) index).attached = false;
        }
    }
}
