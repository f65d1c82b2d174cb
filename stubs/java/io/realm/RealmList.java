// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

import io.realm.internal.LinkView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain list when made with new RealmList(); the link list of a stored object when a proxy makes
 * it, where changes write through to the row and removed objects no longer appear.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> plain;
    private final Class<E> clazz;
    private final LinkView view;
    private final Realm realm;

    public RealmList() {
        plain = new ArrayList<E>();
        clazz = null;
        view = null;
        realm = null;
    }

    RealmList(Class<E> clazz, LinkView view, Realm realm) {
        plain = null;
        this.clazz = clazz;
        this.view = view;
        this.realm = realm;
    }

    @Override
    public E get(int location) {
        if (view == null) {
            return plain.get(location);
        }
        return realm.get(clazz, view.getTargetRowIndex(location));
    }

    @Override
    public int size() {
        return view == null ? plain.size() : (int) view.size();
    }

    /** In a stored list, object must be stored too. */
    @Override
    public void add(int location, E object) {
        if (view == null) {
            plain.add(location, object);
        } else {
            view.insert(location, object.row.getIndex());
        }
    }

    /** Removes the links only; the objects stay in the Realm. */
    @Override
    public void clear() {
        if (view == null) {
            plain.clear();
        } else {
            view.clear();
        }
    }

    /** The first object, or null when the list is empty. */
    public E first() {
        return isEmpty() ? null : get(0);
    }

    /** The last object, or null when the list is empty. */
    public E last() {
        return isEmpty() ? null : get(size() - 1);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, RealmQuery.source(view));
    }
}
