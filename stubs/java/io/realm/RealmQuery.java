// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Conditions on the rows of a table, a link list or earlier results. A field name may be a link
 * path such as "adventures.aid", which holds when any linked row matches. Conditions are joined by
 * AND; or() starts an alternative within the current group.
 */
public class RealmQuery<E extends RealmObject> {

    /** Where the rows come from; asked again each time the query runs. */
    interface Source {
        List<Row> rows();
    }

    interface Condition {
        boolean test(Row row);
    }

    interface Value {
        boolean test(Object cell);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final Source source;
    /** Open groups, innermost first; each is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<List<List<Condition>>>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<Boolean>();
    private boolean negateNext;

    RealmQuery(Realm realm, Class<E> clazz, Source source) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.getTable(clazz);
        this.source = source;
        groups.push(newGroup());
    }

    static Source source(final Table table) {
        return new Source() {
            public List<Row> rows() {
                return table.rows();
            }
        };
    }

    static Source source(final LinkView view) {
        return new Source() {
            public List<Row> rows() {
                return view.rows();
            }
        };
    }

    private static List<List<Condition>> newGroup() {
        List<List<Condition>> group = new ArrayList<List<Condition>>();
        group.add(new ArrayList<Condition>());
        return group;
    }

    private RealmQuery<E> add(Condition condition) {
        if (negateNext) {
            negateNext = false;
            final Condition positive = condition;
            condition = new Condition() {
                public boolean test(Row row) {
                    return !positive.test(row);
                }
            };
        }
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** The condition on the field, following link columns for each "." in the name. */
    private static Condition field(Table table, String name, final Value value) {
        int dot = name.indexOf('.');
        final long column = table.getColumnIndex(dot < 0 ? name : name.substring(0, dot));
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + table.getName());
        }
        if (dot < 0) {
            return new Condition() {
                public boolean test(Row row) {
                    return value.test(row.get(column));
                }
            };
        }
        final Condition linked = field(table.getLinkTarget(column), name.substring(dot + 1), value);
        return new Condition() {
            public boolean test(Row row) {
                Object cell = row.get(column);
                if (cell instanceof LinkView) {
                    for (Row target : ((LinkView) cell).rows()) {
                        if (linked.test(target)) {
                            return true;
                        }
                    }
                    return false;
                }
                return cell instanceof Row && ((Row) cell).isAttached() && linked.test((Row) cell);
            }
        };
    }

    private RealmQuery<E> add(String fieldName, Value value) {
        return add(field(table, fieldName, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Value() {
            public boolean test(Object cell) {
                // A cell of another type simply fails to match here, since equals gives false; the
                // real Realm throws IllegalArgumentException when the field is not a string
                // column.
                return cell.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        // The int is compared as a double, so a field holding 2 or 2.0 matches 2; the real Realm
        // accepts only integer columns for this overload.
        return equalTo(fieldName, (double) value);
    }

    public RealmQuery<E> equalTo(String fieldName, final double value) {
        return add(fieldName, new Value() {
            public boolean test(Object cell) {
                // A non-numeric cell throws ClassCastException here, and only when the query runs;
                // the real Realm rejects the field type with IllegalArgumentException when the
                // condition is added.
                return ((Number) cell).doubleValue() == value;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final boolean value) {
        return add(fieldName, new Value() {
            public boolean test(Object cell) {
                return cell.equals(value);
            }
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, final int value) {
        return add(fieldName, new Value() {
            public boolean test(Object cell) {
                return ((Number) cell).doubleValue() != value;
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return greaterThan(fieldName, (double) value);
    }

    public RealmQuery<E> greaterThan(String fieldName, final double value) {
        return add(fieldName, new Value() {
            public boolean test(Object cell) {
                return ((Number) cell).doubleValue() > value;
            }
        });
    }

    /** Negates the next condition or group. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groupNegated.push(negateNext);
        negateNext = false;
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Condition>());
        return this;
    }

    /** A group without conditions adds no condition. */
    public RealmQuery<E> endGroup() {
        List<List<Condition>> group = groups.pop();
        negateNext = groupNegated.pop();
        Condition condition = condition(group);
        if (condition == null) {
            negateNext = false;
            return this;
        }
        return add(condition);
    }

    /** Any alternative whose conditions all hold; null when the group has no condition. */
    private static Condition condition(List<List<Condition>> group) {
        final List<List<Condition>> alternatives = new ArrayList<List<Condition>>();
        for (List<Condition> alternative : group) {
            if (!alternative.isEmpty()) {
                alternatives.add(new ArrayList<Condition>(alternative));
            }
        }
        if (alternatives.isEmpty()) {
            return null;
        }
        return new Condition() {
            public boolean test(Row row) {
                for (List<Condition> alternative : alternatives) {
                    boolean all = true;
                    for (Condition condition : alternative) {
                        if (!condition.test(row)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** The rows that match now, in source order. */
    List<Row> run(Condition where) {
        synchronized (ImplicitTransaction.LOCK) {
            List<Row> result = new ArrayList<Row>();
            for (Row row : source.rows()) {
                if (where == null || where.test(row)) {
                    result.add(row);
                }
            }
            return result;
        }
    }

    public E findFirst() {
        List<Row> rows = run(condition(groups.getLast()));
        return rows.isEmpty() ? null : realm.get(clazz, rows.get(0).getIndex());
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, this, condition(groups.getLast()), null);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, true);
    }

    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        return new RealmResults<E>(realm, clazz, this, condition(groups.getLast()), order(fieldName, sortAscending, null));
    }

    public RealmResults<E> findAllSorted(String fieldName1, boolean sortAscending1, String fieldName2, boolean sortAscending2) {
        return new RealmResults<E>(realm, clazz, this, condition(groups.getLast()),
                order(fieldName1, sortAscending1, order(fieldName2, sortAscending2, null)));
    }

    /** Orders by the field, then by next for equal values. */
    private Comparator<Row> order(String fieldName, final boolean ascending, final Comparator<Row> next) {
        final long column = table.getColumnIndex(fieldName);
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + table.getName());
        }
        return new Comparator<Row>() {
            @SuppressWarnings("unchecked")
            public int compare(Row a, Row b) {
                int result = ((Comparable<Object>) a.get(column)).compareTo(b.get(column));
                if (!ascending) {
                    result = -result;
                }
                return result != 0 || next == null ? result : next.compare(a, b);
            }
        };
    }

    static void sort(List<Row> rows, Comparator<Row> order) {
        if (order != null) {
            Collections.sort(rows, order);
        }
    }
}
