// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows a link list column of one row points at, in order. Removed rows are dropped on each
 * access, so an object removed from the Realm leaves every list that held it.
 */
public class LinkView {

    private final Table target;
    private final List<Row> links = new ArrayList<Row>();

    LinkView(Table target) {
        this.target = target;
    }

    /** Under LOCK. */
    private List<Row> links() {
        for (Iterator<Row> it = links.iterator(); it.hasNext(); ) {
            if (!it.next().attached) {
                it.remove();
            }
        }
        return links;
    }

    public void add(long rowIndex) {
        insert(size(), rowIndex);
    }

    public void insert(long position, long rowIndex) {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            links().add((int) position, target.getRow(rowIndex));
        }
    }

    public long size() {
        synchronized (ImplicitTransaction.LOCK) {
            return links().size();
        }
    }

    public long getTargetRowIndex(long position) {
        synchronized (ImplicitTransaction.LOCK) {
            return links().get((int) position).index;
        }
    }

    public void remove(long position) {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            links().remove((int) position);
        }
    }

    public void clear() {
        synchronized (ImplicitTransaction.LOCK) {
            ImplicitTransaction.changed();
            links.clear();
        }
    }

    /** A copy of the linked rows. */
    public List<Row> rows() {
        synchronized (ImplicitTransaction.LOCK) {
            return new ArrayList<Row>(links());
        }
    }
}
