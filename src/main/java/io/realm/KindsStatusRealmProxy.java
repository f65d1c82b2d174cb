/*
 * Maps the KindsStatus model onto a Realm table of three link-list columns, deRealm, enRealm and
 * ptRealm, each pointing at rows of the class_RealmInt table. The accessors find their column
 * through the shared Realm.columnIndices lookup and read or rewrite the link list of the bound
 * row. The static half creates or checks that table schema, fills an object from a JSONObject or a
 * streaming JsonReader, and copies or updates objects into a Realm. Element work is handed to
 * RealmIntRealmProxy, whose table initTable creates first when needed. Identity in equals and
 * hashCode comes from the Realm path, table name and row index, not from list contents.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.KindsStatus;
import com.solnodor.Network.Model.Status.RealmInt;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindsStatusRealmProxy extends KindsStatus {
    @Override
    public RealmList<RealmInt> getDeRealm() {
        // Each call wraps the row's live link list in a new RealmList bound to this proxy's Realm,
        // so changes made through the result are written to the row.
        return new RealmList(RealmInt.class, this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("deRealm")), this.realm);
    }

    @Override
    public void setDeRealm(RealmList<RealmInt> value) {
        // A null value returns without touching the stored links; otherwise the old links are
        // cleared and each element's own row index is appended in order, so every element must
        // already be backed by a row.
        LinkView linkList = this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("deRealm"));
        if (value != null) {
            linkList.clear();
            Iterator<RealmInt> iterator = value.iterator();
            while (iterator.hasNext()) {
                linkList.add(iterator.next().row.getIndex());
            }
        }
    }

    @Override
    public RealmList<RealmInt> getEnRealm() {
        return new RealmList(RealmInt.class, this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("enRealm")), this.realm);
    }

    @Override
    public void setEnRealm(RealmList<RealmInt> value) {
        LinkView linkList = this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("enRealm"));
        if (value != null) {
            linkList.clear();
            Iterator<RealmInt> iterator = value.iterator();
            while (iterator.hasNext()) {
                linkList.add(iterator.next().row.getIndex());
            }
        }
    }

    @Override
    public RealmList<RealmInt> getPtRealm() {
        return new RealmList(RealmInt.class, this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("ptRealm")), this.realm);
    }

    @Override
    public void setPtRealm(RealmList<RealmInt> value) {
        LinkView linkList = this.row.getLinkList(Realm.columnIndices.get("KindsStatus").get("ptRealm"));
        if (value != null) {
            linkList.clear();
            Iterator<RealmInt> iterator = value.iterator();
            while (iterator.hasNext()) {
                linkList.add(iterator.next().row.getIndex());
            }
        }
    }

    /**
     * When class_KindsStatus already exists it is returned as is and no columns are added, so
     * calling this twice adds nothing. On the first run the RealmInt table is initialised before
     * each link column is added, because addColumnLink needs that table as the link target.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_KindsStatus")) {
            return transaction.getTable("class_KindsStatus");
        }
        Table table = transaction.getTable("class_KindsStatus");
        if (!transaction.hasTable("class_RealmInt")) {
            RealmIntRealmProxy.initTable(transaction);
        }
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

    /**
     * Does nothing when class_KindsStatus is absent. Otherwise the table must have exactly three
     * columns, and the checks run in a fixed order, so only the first mismatch is reported.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_KindsStatus")) {
            Table table = transaction.getTable("class_KindsStatus");
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap();
            // Builds a name-to-type map from columns 0 to 2, so the checks below match columns by
            // name and not by position.
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }
            if (!columnTypes.containsKey("deRealm")) {
                throw new IllegalStateException("Missing column 'deRealm'");
            } else if (columnTypes.get("deRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'deRealm'");
            } else if (!transaction.hasTable("class_RealmInt")) {
                throw new IllegalStateException("Missing table 'class_RealmInt' for column 'deRealm'");
            } else if (!columnTypes.containsKey("enRealm")) {
                throw new IllegalStateException("Missing column 'enRealm'");
            } else if (columnTypes.get("enRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'enRealm'");
            } else if (!transaction.hasTable("class_RealmInt")) {
                throw new IllegalStateException("Missing table 'class_RealmInt' for column 'enRealm'");
            } else if (!columnTypes.containsKey("ptRealm")) {
                throw new IllegalStateException("Missing column 'ptRealm'");
            } else if (columnTypes.get("ptRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'ptRealm'");
            } else if (!transaction.hasTable("class_RealmInt")) {
                throw new IllegalStateException("Missing table 'class_RealmInt' for column 'ptRealm'");
            }
        }
    }

    /**
     * The names and their order match the three columns added in initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("deRealm", "enRealm", "ptRealm");
    }

    /**
     * An object with a null realm is treated as standalone: each list found in the JSON is
     * replaced by a fresh RealmList and filled with new unmanaged RealmInt objects. A managed
     * object keeps its existing list, and the new RealmInt rows it creates are appended to it.
     * Keys missing from the JSON leave their list unchanged.
     */
    public static void populateUsingJsonObject(KindsStatus obj, JSONObject json) throws JSONException {
        boolean standalone;
        JSONArray array;
        int i;
        if (obj.realm == null) {
            standalone = true;
        } else {
            standalone = false;
        }
        if (json.has("deRealm")) {
            if (standalone) {
                obj.setDeRealm(new RealmList());
            }
            // getJSONArray throws a JSONException when the value is not an array, a JSON null
            // included. Example: a managed object and {"deRealm":[{},{}]} give two new RealmInt
            // rows appended after any links already in deRealm.
            array = json.getJSONArray("deRealm");
            for (i = 0; i < array.length(); i++) {
                RealmInt itemObj;
                if (standalone) {
                    itemObj = new RealmInt();
                } else {
                    itemObj = obj.realm.createObject(RealmInt.class);
                }
                RealmIntRealmProxy.populateUsingJsonObject(itemObj, array.getJSONObject(i));
                obj.getDeRealm().add(itemObj);
            }
        }
        if (json.has("enRealm")) {
            if (standalone) {
                obj.setEnRealm(new RealmList());
            }
            array = json.getJSONArray("enRealm");
            for (i = 0; i < array.length(); i++) {
                RealmInt itemObj;
                if (standalone) {
                    itemObj = new RealmInt();
                } else {
                    itemObj = obj.realm.createObject(RealmInt.class);
                }
                RealmIntRealmProxy.populateUsingJsonObject(itemObj, array.getJSONObject(i));
                obj.getEnRealm().add(itemObj);
            }
        }
        if (json.has("ptRealm")) {
            if (standalone) {
                obj.setPtRealm(new RealmList());
            }
            array = json.getJSONArray("ptRealm");
            for (i = 0; i < array.length(); i++) {
                RealmInt itemObj;
                if (standalone) {
                    itemObj = new RealmInt();
                } else {
                    itemObj = obj.realm.createObject(RealmInt.class);
                }
                RealmIntRealmProxy.populateUsingJsonObject(itemObj, array.getJSONObject(i));
                obj.getPtRealm().add(itemObj);
            }
        }
    }

    /**
     * Same rules as the JSONObject version, read in a single pass. A key whose value is JSON null,
     * or a key with no matching column, is passed to skipValue, so the reader stays aligned on the
     * next name.
     */
    public static void populateUsingJsonStream(KindsStatus obj, JsonReader reader) throws IOException {
        boolean standalone = true;
        if (obj.realm != null) {
            standalone = false;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            RealmInt itemObj;
            String name = reader.nextName();
            if (name.equals("deRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) {
                    obj.setDeRealm(new RealmList());
                }
                while (reader.hasNext()) {
                    if (standalone) {
                        itemObj = new RealmInt();
                    } else {
                        itemObj = obj.realm.createObject(RealmInt.class);
                    }
                    // The nested populate call must consume one whole array element, or the
                    // hasNext check in this loop would see the wrong token.
                    RealmIntRealmProxy.populateUsingJsonStream(itemObj, reader);
                    obj.getDeRealm().add(itemObj);
                }
                reader.endArray();
            } else if (name.equals("enRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) {
                    obj.setEnRealm(new RealmList());
                }
                while (reader.hasNext()) {
                    if (standalone) {
                        itemObj = new RealmInt();
                    } else {
                        itemObj = obj.realm.createObject(RealmInt.class);
                    }
                    RealmIntRealmProxy.populateUsingJsonStream(itemObj, reader);
                    obj.getEnRealm().add(itemObj);
                }
                reader.endArray();
            } else if (name.equals("ptRealm") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) {
                    obj.setPtRealm(new RealmList());
                }
                while (reader.hasNext()) {
                    if (standalone) {
                        itemObj = new RealmInt();
                    } else {
                        itemObj = obj.realm.createObject(RealmInt.class);
                    }
                    RealmIntRealmProxy.populateUsingJsonStream(itemObj, reader);
                    obj.getPtRealm().add(itemObj);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * The update flag is ignored and copy is always called with false, so every call makes a new
     * KindsStatus row.
     */
    public static KindsStatus copyOrUpdate(Realm realm, KindsStatus object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new managed KindsStatus and appends, for each source element in order, the result
     * of RealmIntRealmProxy.copyOrUpdate with the given flag. A null source list leaves the
     * matching new list empty.
     */
    public static KindsStatus copy(Realm realm, KindsStatus newObject, boolean update) {
        KindsStatus realmObject = realm.createObject(KindsStatus.class);
        RealmList<RealmInt> sourceList = newObject.getDeRealm();
        int i = 0;
        if (sourceList != null) {
            RealmList<RealmInt> deRealmRealmList = realmObject.getDeRealm();
            for (i = 0; i < sourceList.size(); i++) {
                deRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), update));
            }
        }
        // sourceList is reused here to hold the source enRealm list, and below it holds the
        // ptRealm list.
        sourceList = newObject.getEnRealm();
        if (sourceList != null) {
            RealmList<RealmInt> enRealmRealmList = realmObject.getEnRealm();
            for (i = 0; i < sourceList.size(); i++) {
                enRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), update));
            }
        }
        sourceList = newObject.getPtRealm();
        if (sourceList != null) {
            RealmList<RealmInt> ptRealmRealmList = realmObject.getPtRealm();
            i = 0;
            while (i < sourceList.size()) {
                ptRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), update));
                i++;
            }
        }
        return realmObject;
    }

    /**
     * Each target list is cleared before it is refilled, so a null source list leaves that list
     * empty, not unchanged. Elements are passed to RealmIntRealmProxy.copyOrUpdate with update set
     * to true.
     */
    static KindsStatus update(Realm realm, KindsStatus realmObject, KindsStatus newObject) {
        RealmList<RealmInt> sourceList = newObject.getDeRealm();
        RealmList<RealmInt> deRealmRealmList = realmObject.getDeRealm();
        deRealmRealmList.clear();
        int i = 0;
        if (sourceList != null) {
            for (i = 0; i < sourceList.size(); i++) {
                deRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), true));
            }
        }
        sourceList = newObject.getEnRealm();
        RealmList<RealmInt> enRealmRealmList = realmObject.getEnRealm();
        enRealmRealmList.clear();
        if (sourceList != null) {
            for (i = 0; i < sourceList.size(); i++) {
                enRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), true));
            }
        }
        sourceList = newObject.getPtRealm();
        RealmList<RealmInt> ptRealmRealmList = realmObject.getPtRealm();
        ptRealmRealmList.clear();
        if (sourceList != null) {
            i = 0;
            while (i < sourceList.size()) {
                ptRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, sourceList.get(i), true));
                i++;
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // Objects that are no longer valid are not read, since the getters below go through the
        // row.
        if (!isValid()) {
            return "Invalid object";
        }
        // Reports only the size of each list, for example deRealm with two links prints as
        // RealmList<RealmInt>[2].
        return "KindsStatus = [" + "{deRealm:" + "RealmList<RealmInt>[" + getDeRealm().size() + "]" + "},{enRealm:" + "RealmList<RealmInt>[" + getEnRealm().size() + "]" + "},{ptRealm:" + "RealmList<RealmInt>[" + getPtRealm().size() + "]" + "}]";
    }

    /**
     * The hash is ((527 + path hash) * 31 + table-name hash) * 31 + index hash, and null names
     * count as 0. It uses the same three values that equals compares, so equal proxies hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        int indexHash = 0;
        String realmName = this.realm.getPath();
        String tableName = this.row.getTable().getName();
        long rowIndex = this.row.getIndex();
        int hashCode = (realmName != null ? realmName.hashCode() : 0) + 527;
        if (tableName != null) {
            result = tableName.hashCode();
        } else {
            result = 0;
        }
        result = (hashCode * 31) + result;
        // Folds the 64-bit row index into an int by XOR of its high and low halves. For row 5 this
        // gives 5, and row 0 gives 0 with or without the check.
        if (rowIndex != 0) {
            indexHash = (int) (rowIndex ^ (rowIndex >>> 32));
        }
        return (result * 31) + indexHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is compared rather than instanceof, so only another KindsStatusRealmProxy can
        // be equal, never a plain KindsStatus.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KindsStatusRealmProxy aKindsStatus = (KindsStatusRealmProxy) o;
        String path = this.realm.getPath();
        String otherPath = aKindsStatus.realm.getPath();
        // Two null paths count as equal, and so do two null table names below.
        if (path == null ? otherPath != null : !path.equals(otherPath)) {
            return false;
        }
        String tableName = this.row.getTable().getName();
        String otherTableName = aKindsStatus.row.getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) {
            return false;
        }
        // With the same Realm path and table, the same row index means both proxies refer to the
        // same stored object.
        if (this.row.getIndex() != aKindsStatus.row.getIndex()) {
            return false;
        }
        return true;
    }
}
