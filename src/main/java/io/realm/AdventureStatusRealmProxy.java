/*
 * Backs AdventureStatus objects with rows of the class_AdventureStatus table: the accessors read
 * and write the current row through column indexes looked up by class and field name in
 * Realm.columnIndices. Static helpers create or check the table schema, fill an object from a
 * JSONObject or a streaming JsonReader, and copy an unmanaged object into a Realm. The imgRealm
 * field is a link list into class_RealmInt rows, so schema creation, JSON parsing and copying each
 * hand nested items to RealmIntRealmProxy. Equality and hashing rest on Realm path, table name and
 * row index rather than on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.AdventureStatus;
import com.solnodor.Network.Model.Status.RealmInt;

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

public class AdventureStatusRealmProxy extends AdventureStatus {

    @Override
    public int getId() {
        // Validates the owning Realm before touching the row; the cast narrows the 64-bit INTEGER
        // column to int.
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("AdventureStatus").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        // The int is stored widened into the 64-bit column, so values written here round-trip
        // through getId unchanged.
        row.setLong(Realm.columnIndices.get("AdventureStatus").get("id"), value);
    }

    @Override
    public RealmList<RealmInt> getImgRealm() {
        // A new wrapper is built on each call over this row's link list, so adds made through it,
        // as the JSON and copy helpers do, land in this row's links.
        return new RealmList<RealmInt>(RealmInt.class, row.getLinkList(Realm.columnIndices.get("AdventureStatus").get("imgRealm")), realm);
    }

    @Override
    public void setImgRealm(RealmList<RealmInt> value) {
        // Replaces the link list with the row index of each element. Each element must already be
        // backed by a row, because linkedObject.row is read. A null value leaves the list
        // unchanged.
        LinkView links = row.getLinkList(Realm.columnIndices.get("AdventureStatus").get("imgRealm"));
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates the table on first use with an INTEGER id column and a LINK_LIST imgRealm column; an
     * existing table is returned as is, and checking its shape is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AdventureStatus")) {
            Table table = transaction.getTable("class_AdventureStatus");
            table.addColumn(ColumnType.INTEGER, "id");
            // A link column needs its target table to exist, so class_RealmInt is created first
            // when absent.
            if (!transaction.hasTable("class_RealmInt")) {
                RealmIntRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "imgRealm", transaction.getTable("class_RealmInt"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_AdventureStatus");
    }

    /**
     * Throws IllegalStateException when an existing table does not have exactly the two expected
     * columns with the expected types, or when the link target table is absent; a missing
     * class_AdventureStatus table passes without error.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_AdventureStatus")) {
            Table table = transaction.getTable("class_AdventureStatus");
            if (table.getColumnCount() != 2) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Collecting names into a map lets the later checks succeed whatever order the columns
            // were added in.
            for (long i = 0; i < 2; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }
            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }
            if (!columnTypes.containsKey("imgRealm")) {
                throw new IllegalStateException("Missing column 'imgRealm'");
            }
            if (columnTypes.get("imgRealm") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'RealmInt' for column 'imgRealm'");
            }
            if (!transaction.hasTable("class_RealmInt")) {
                throw new IllegalStateException("Missing table 'class_RealmInt' for column 'imgRealm'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("id", "imgRealm");
    }

    /**
     * Sets only keys present in json. A standalone object, one with no Realm, gets a fresh
     * in-memory list of new RealmInt objects; for a managed object each array element becomes a
     * new RealmInt row appended to the existing links, which are not cleared first. Example: an
     * imgRealm array of two objects applied to a managed object that already has one link leaves
     * three links.
     */
    public static void populateUsingJsonObject(AdventureStatus obj, JSONObject json) throws JSONException {
        boolean standalone = obj.realm == null;
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("imgRealm")) {
            if (standalone) {
                obj.setImgRealm(new RealmList<RealmInt>());
            }
            JSONArray array = json.getJSONArray("imgRealm");
            for (int i = 0; i < array.length(); i++) {
                RealmInt item;
                if (standalone) {
                    item = new RealmInt();
                } else {
                    item = obj.realm.createObject(RealmInt.class);
                }
                // getJSONArray and getJSONObject throw JSONException when imgRealm is not an array
                // of objects, and items already appended stay in place.
                RealmIntRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getImgRealm().add(item);
            }
        }
    }

    /**
     * Consumes one JSON object from beginObject to endObject. Unknown keys and null values are
     * skipped, so a null id keeps the old id and a null imgRealm leaves the list untouched. Array
     * handling matches populateUsingJsonObject: standalone objects get a new list, managed ones
     * append.
     */
    public static void populateUsingJsonStream(AdventureStatus obj, JsonReader reader) throws IOException {
        boolean standalone = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setId(reader.nextInt());
                }
            } else if (name.equals("imgRealm")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    reader.beginArray();
                    if (standalone) {
                        obj.setImgRealm(new RealmList<RealmInt>());
                    }
                    while (reader.hasNext()) {
                        RealmInt item;
                        if (standalone) {
                            item = new RealmInt();
                        } else {
                            item = obj.realm.createObject(RealmInt.class);
                        }
                        RealmIntRealmProxy.populateUsingJsonStream(item, reader);
                        obj.getImgRealm().add(item);
                    }
                    reader.endArray();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * The update flag is not passed on; every call goes to copy with false, so each call makes a
     * new row rather than updating an existing one.
     */
    public static AdventureStatus copyOrUpdate(Realm realm, AdventureStatus object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new row, which realm.createObject only allows inside a write transaction, then
     * copies id and each RealmInt through RealmIntRealmProxy.copyOrUpdate. A null source list
     * leaves the new row with no links.
     */
    public static AdventureStatus copy(Realm realm, AdventureStatus newObject, boolean update) {
        AdventureStatus realmObject = realm.createObject(AdventureStatus.class);
        realmObject.setId(newObject.getId());
        RealmList<RealmInt> imgRealmList = newObject.getImgRealm();
        if (imgRealmList != null) {
            RealmList<RealmInt> imgRealmRealmList = realmObject.getImgRealm();
            for (int i = 0; i < imgRealmList.size(); i++) {
                imgRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, imgRealmList.get(i), update));
            }
        }
        return realmObject;
    }

    /**
     * Overwrites an already managed object in place. The link list is cleared before the source
     * items are copied in, so a null source list ends with no links, whereas copy merely skips it.
     */
    static AdventureStatus update(Realm realm, AdventureStatus realmObject, AdventureStatus newObject) {
        realmObject.setId(newObject.getId());
        RealmList<RealmInt> imgRealmList = newObject.getImgRealm();
        RealmList<RealmInt> imgRealmRealmList = realmObject.getImgRealm();
        imgRealmRealmList.clear();
        if (imgRealmList != null) {
            for (int i = 0; i < imgRealmList.size(); i++) {
                imgRealmRealmList.add(RealmIntRealmProxy.copyOrUpdate(realm, imgRealmList.get(i), true));
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // Reports only the link count of imgRealm, for example AdventureStatus =
        // [{id:3},{imgRealm:RealmList<RealmInt>[2]}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("AdventureStatus = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{imgRealm:");
        stringBuilder.append("RealmList<RealmInt>[").append(getImgRealm().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same three parts that equals compares; the long index is folded to int by
        // XORing its two halves, so index 5 contributes 5.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact proxy class, so a plain AdventureStatus never equals a proxy even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        AdventureStatusRealmProxy otherStatus = (AdventureStatusRealmProxy) o;
        String path = realm.getPath();
        String otherPath = otherStatus.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        String tableName = row.getTable().getName();
        String otherTableName = otherStatus.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;
        if (row.getIndex() != otherStatus.row.getIndex()) return false;
        return true;
    }

}
