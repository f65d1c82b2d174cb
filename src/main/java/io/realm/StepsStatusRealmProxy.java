/*
 * Maps StepsStatus onto the table "class_StepsStatus", whose three link-list columns deRealm,
 * enRealm and ptRealm each point at rows of "class_RealmInt". Instance accessors read and write
 * those links through the inherited row and realm fields, looking up column indices by class and
 * field name in Realm.columnIndices. Static helpers create or check the schema, fill an object
 * from a JSON tree or stream, and copy or overwrite the three lists into a realm, handing each
 * RealmInt element to RealmIntRealmProxy. Equality and hashing depend only on realm path, table
 * name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.RealmInt;
import com.solnodor.Network.Model.Status.StepsStatus;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepsStatusRealmProxy extends StepsStatus  {

    /**
     * Builds a fresh RealmList wrapper over the row's live link list on every call, so changes
     * made through the returned list go straight to the stored links.
     */
    @Override
    public RealmList<RealmInt> getDeRealm() {
        return new RealmList<RealmInt>(RealmInt.class, row.getLinkList(Realm.columnIndices.get("StepsStatus").get("deRealm")), realm);
    }

    @Override
    public void setDeRealm(RealmList<RealmInt> value) {
        // A null value leaves the stored links unchanged. Otherwise the existing links are
        // replaced by each item's row index, so every item must already be backed by a row in this
        // realm.
        LinkView links = row.getLinkList(Realm.columnIndices.get("StepsStatus").get("deRealm"));
        if (value == null) {
            return;
        }
        // Clearing before re-adding makes the stored order match the iteration order of value, for
        // example a two-item list yields exactly two links in that order.
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Works like getDeRealm but over the enRealm column.
     */
    @Override
    public RealmList<RealmInt> getEnRealm() {
        return new RealmList<RealmInt>(RealmInt.class, row.getLinkList(Realm.columnIndices.get("StepsStatus").get("enRealm")), realm);
    }

    /**
     * Same null and replacement rules as setDeRealm, applied to enRealm.
     */
    @Override
    public void setEnRealm(RealmList<RealmInt> value) {
        LinkView links = row.getLinkList(Realm.columnIndices.get("StepsStatus").get("enRealm"));
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Works like getDeRealm but over the ptRealm column.
     */
    @Override
    public RealmList<RealmInt> getPtRealm() {
        return new RealmList<RealmInt>(RealmInt.class, row.getLinkList(Realm.columnIndices.get("StepsStatus").get("ptRealm")), realm);
    }

    /**
     * Same null and replacement rules as setDeRealm, applied to ptRealm.
     */
    @Override
    public void setPtRealm(RealmList<RealmInt> value) {
        LinkView links = row.getLinkList(Realm.columnIndices.get("StepsStatus").get("ptRealm"));
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates the table only when it is absent; an existing table is returned as is, without any
     * column checks.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_StepsStatus")) {
            Table table = transaction.getTable("class_StepsStatus");
            // The target RealmInt table must exist before a link column to it can be added, so it
            // is created on demand here.
            if (!transaction.hasTable("class_RealmInt")) {
                RealmIntRealmProxy.initTable(transaction);
            }
            // Columns are added in the order deRealm, enRealm, ptRealm, which gives the three
            // columns that validateTable expects.
            table.addColumnLink(ColumnType.LINK_LIST, "deRealm", transaction.getTable("class_RealmInt"));
            if (!transaction.hasTable("class_RealmInt")) {
                RealmIntRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "enRealm", transaction.getTable("class_RealmInt"));
            if (!transaction.hasTable("class_RealmInt")) {
                RealmIntRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "ptRealm", transaction.getTable("class_RealmInt"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_StepsStatus");
    }

    /**
     * Does nothing when the table is absent; otherwise it throws IllegalStateException at the
     * first mismatch in column count, name, type or link target.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_StepsStatus")) {
            Table table = transaction.getTable("class_StepsStatus");
            // Exactly three columns are accepted, so an extra column fails here even if the
            // expected three are all present.
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Keys the types by column name, so the checks below do not depend on the position of
            // each column.
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("deRealm")) {
                throw new IllegalStateException("Missing column 'deRealm'");
            }
            if (columnTypes.get("deRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'deRealm'");
            }
            // Each link column also needs its target table, which is checked once per column.
            if (!transaction.hasTable("class_RealmInt"))
            { throw new IllegalStateException("Missing table 'class_RealmInt' for column 'deRealm'"); }
            if (!columnTypes.containsKey("enRealm")) {
                throw new IllegalStateException("Missing column 'enRealm'");
            }
            if (columnTypes.get("enRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'enRealm'");
            }
            if (!transaction.hasTable("class_RealmInt"))
            { throw new IllegalStateException("Missing table 'class_RealmInt' for column 'enRealm'"); }
            if (!columnTypes.containsKey("ptRealm")) {
                throw new IllegalStateException("Missing column 'ptRealm'");
            }
            if (columnTypes.get("ptRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'ptRealm'");
            }
            if (!transaction.hasTable("class_RealmInt"))
            { throw new IllegalStateException("Missing table 'class_RealmInt' for column 'ptRealm'"); }
        }
    }

    /**
     * Names are listed in the same order as the columns that initTable creates.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("deRealm", "enRealm", "ptRealm");
    }

    /**
     * Only keys that are present are touched. A JSON null or a non-array value under one of them
     * makes getJSONArray throw JSONException, and every array entry must be a JSON object.
     */
    public static void populateUsingJsonObject(StepsStatus obj, JSONObject json)
        throws JSONException {
        // An object without a realm is standalone; its linked items are created standalone too.
        final boolean isStandalone = obj.realm == null;
        if (json.has("deRealm")) {
            if (isStandalone) {
                // A standalone object receives a new empty list, which replaces any earlier one. A
                // managed object keeps its current links, so parsed items are appended after them.
                obj.setDeRealm(new RealmList<RealmInt>());
            }
            JSONArray array = json.getJSONArray("deRealm");
            for (int i = 0; i < array.length(); i++) {
                // In a realm, createObject adds a RealmInt row before it is filled, so a later
                // parse failure still leaves the rows already created.
                RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                RealmIntRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getDeRealm().add(item);
            }
        }
        if (json.has("enRealm")) {
            if (isStandalone) {
                obj.setEnRealm(new RealmList<RealmInt>());
            }
            JSONArray array = json.getJSONArray("enRealm");
            for (int i = 0; i < array.length(); i++) {
                RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                RealmIntRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getEnRealm().add(item);
            }
        }
        if (json.has("ptRealm")) {
            if (isStandalone) {
                obj.setPtRealm(new RealmList<RealmInt>());
            }
            JSONArray array = json.getJSONArray("ptRealm");
            for (int i = 0; i < array.length(); i++) {
                RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                RealmIntRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getPtRealm().add(item);
            }
        }
    }

    /**
     * Reads a single JSON object from the stream. Unknown names are skipped, and each array value
     * is parsed in place, one element at a time.
     */
    public static void populateUsingJsonStream(StepsStatus obj, JsonReader reader)
        throws IOException {
        final boolean isStandalone = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null fails this test, falls through to skipValue, and so leaves the list
            // unchanged.
            if (name.equals("deRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (isStandalone) {
                    obj.setDeRealm(new RealmList<RealmInt>());
                }
                // Relies on each call to RealmIntRealmProxy.populateUsingJsonStream consuming
                // exactly one array element; otherwise hasNext would not move past it.
                while (reader.hasNext()) {
                    RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                    RealmIntRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getDeRealm().add(item);
                }
                reader.endArray();
            } else if (name.equals("enRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (isStandalone) {
                    obj.setEnRealm(new RealmList<RealmInt>());
                }
                while (reader.hasNext()) {
                    RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                    RealmIntRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getEnRealm().add(item);
                }
                reader.endArray();
            } else if (name.equals("ptRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (isStandalone) {
                    obj.setPtRealm(new RealmList<RealmInt>());
                }
                while (reader.hasNext()) {
                    RealmInt item = isStandalone ? new RealmInt() : obj.realm.createObject(RealmInt.class);
                    RealmIntRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getPtRealm().add(item);
                }
                reader.endArray();
            } else {
                // Consumes the whole value, including nested arrays or objects, so the reader
                // stays positioned at the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Delegates to copy, which always creates a new StepsStatus row.
     */
    public static StepsStatus copyOrUpdate(Realm realm, StepsStatus object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new managed row and then copies each list element by element through
     * RealmIntRealmProxy.copyOrUpdate, passing the update flag on. A null list leaves that column
     * empty, and element order is kept, so three entries in deRealm become three links in the same
     * order.
     */
    public static StepsStatus copy(Realm realm, StepsStatus newObject, boolean update) {
        StepsStatus realmObject = realm.createObject(StepsStatus.class);
        {
            RealmList<RealmInt> deRealmList = newObject.getDeRealm();
            if (deRealmList != null) {
                RealmList<RealmInt> deRealmRealmList = realmObject.getDeRealm();
                // Each element is converted before it is appended, so the new row links to rows
                // held by this realm rather than to the source objects.
                for (int i = 0; i < deRealmList.size(); i++) {
                    deRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, deRealmList.get(i), update));
                }
            }
        }
        {
            RealmList<RealmInt> enRealmList = newObject.getEnRealm();
            if (enRealmList != null) {
                RealmList<RealmInt> enRealmRealmList = realmObject.getEnRealm();
                for (int i = 0; i < enRealmList.size(); i++) {
                    enRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, enRealmList.get(i), update));
                }
            }
        }
        {
            RealmList<RealmInt> ptRealmList = newObject.getPtRealm();
            if (ptRealmList != null) {
                RealmList<RealmInt> ptRealmRealmList = realmObject.getPtRealm();
                for (int i = 0; i < ptRealmList.size(); i++) {
                    ptRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, ptRealmList.get(i), update));
                }
            }
        }
        return realmObject;
    }

    /**
     * Overwrites all three lists of an existing managed row from newObject, converting each
     * element with update set to true.
     */
    static StepsStatus update(Realm realm, StepsStatus realmObject, StepsStatus newObject) {
        {
            RealmList<RealmInt> deRealmList = newObject.getDeRealm();
            RealmList<RealmInt> deRealmRealmList = realmObject.getDeRealm();
            // The list is cleared even when newObject's list is null, so a null source leaves the
            // stored list empty rather than unchanged.
            deRealmRealmList.clear();
            if (deRealmList != null) {
                for (int i = 0; i < deRealmList.size(); i++) {
                    deRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, deRealmList.get(i), true));
                }
            }
        }
        {
            RealmList<RealmInt> enRealmList = newObject.getEnRealm();
            RealmList<RealmInt> enRealmRealmList = realmObject.getEnRealm();
            enRealmRealmList.clear();
            if (enRealmList != null) {
                for (int i = 0; i < enRealmList.size(); i++) {
                    enRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, enRealmList.get(i), true));
                }
            }
        }
        {
            RealmList<RealmInt> ptRealmList = newObject.getPtRealm();
            RealmList<RealmInt> ptRealmRealmList = realmObject.getPtRealm();
            ptRealmRealmList.clear();
            if (ptRealmList != null) {
                for (int i = 0; i < ptRealmList.size(); i++) {
                    ptRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, ptRealmList.get(i), true));
                }
            }
        }
        return realmObject;
    }

    /**
     * An invalid object is reported without touching its row. Otherwise only list sizes are shown,
     * for example "StepsStatus =
     * [{deRealm:RealmList<RealmInt>[2]},{enRealm:RealmList<RealmInt>[0]},{ptRealm:RealmList<RealmInt>[1]}]".
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        return "StepsStatus = [" +
                "{deRealm:" +
                "RealmList<RealmInt>[" + getDeRealm().size() + "]" +
                "}" +
                "," +
                "{enRealm:" +
                "RealmList<RealmInt>[" + getEnRealm().size() + "]" +
                "}" +
                "," +
                "{ptRealm:" +
                "RealmList<RealmInt>[" + getPtRealm().size() + "]" +
                "}" +
                "]";
    }

    /**
     * Combines realm path, table name and row index with the usual 17 and 31 multipliers, matching
     * the three fields compared in equals.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR with its upper half; any index below 2^32,
        // such as 5, contributes just its own value.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point at the same row index in the
     * same table of the realm at the same path; field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepsStatusRealmProxy aStepsStatus = (StepsStatusRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aStepsStatus.realm.getPath();
        // Compares paths in a null-safe way: two null paths count as equal, and a null path never
        // equals a non-null one.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aStepsStatus.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aStepsStatus.row.getIndex()) return false;

        return true;
    }

}
