/*
 * Maps ChildDataSyncState objects onto rows of class_ChildDataSyncState, a table of three INTEGER
 * columns: childId, syncKind and syncTimestamp. Each getter and setter checks the owning Realm,
 * then reads or writes its column of the current row, found by name in Realm.columnIndices. Static
 * helpers build or verify the schema, load field values from a JSONObject or JsonReader, and copy
 * values onto managed rows; none of them touch other tables. Two proxies are equal when they point
 * at the same row index of the same table in the same Realm file.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.ChildDataSyncState;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildDataSyncStateRealmProxy extends ChildDataSyncState {

    @Override
    public int getChildId() {
        realm.checkIfValid();
        // The column is 64-bit and the cast keeps the low 32 bits, so values stored by setChildId
        // come back exactly as written.
        return (int) row.getLong(Realm.columnIndices.get("ChildDataSyncState").get("childId"));
    }

    @Override
    public void setChildId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("ChildDataSyncState").get("childId"), value);
    }

    @Override
    public int getSyncKind() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("ChildDataSyncState").get("syncKind"));
    }

    @Override
    public void setSyncKind(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("ChildDataSyncState").get("syncKind"), value);
    }

    @Override
    public long getSyncTimestamp() {
        realm.checkIfValid();
        // syncTimestamp is read whole as a long, unlike the int fields, which are narrowed.
        return row.getLong(Realm.columnIndices.get("ChildDataSyncState").get("syncTimestamp"));
    }

    @Override
    public void setSyncTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("ChildDataSyncState").get("syncTimestamp"), value);
    }

    /**
     * For a new table, adds the columns in the order childId, syncKind, syncTimestamp; an existing
     * table is returned without change.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_ChildDataSyncState")) {
            Table table = transaction.getTable("class_ChildDataSyncState");
            table.addColumn(ColumnType.INTEGER, "childId");
            table.addColumn(ColumnType.INTEGER, "syncKind");
            table.addColumn(ColumnType.INTEGER, "syncTimestamp");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_ChildDataSyncState");
    }

    /**
     * Requires an existing table to have exactly three columns with the expected names, all
     * INTEGER. The messages name the Java field type, so 'long' for syncTimestamp still maps to
     * INTEGER. A missing table is not an error here.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_ChildDataSyncState")) {
            Table table = transaction.getTable("class_ChildDataSyncState");
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Only the name-to-type map is checked, not the order of the columns.
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }
            if (!columnTypes.containsKey("childId")) {
                throw new IllegalStateException("Missing column 'childId'");
            }
            if (columnTypes.get("childId") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'childId'");
            }
            if (!columnTypes.containsKey("syncKind")) {
                throw new IllegalStateException("Missing column 'syncKind'");
            }
            if (columnTypes.get("syncKind") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'syncKind'");
            }
            if (!columnTypes.containsKey("syncTimestamp")) {
                throw new IllegalStateException("Missing column 'syncTimestamp'");
            }
            if (columnTypes.get("syncTimestamp") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'syncTimestamp'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("childId", "syncKind", "syncTimestamp");
    }

    /**
     * Copies only keys present in json. getInt and getLong throw JSONException on a null or
     * non-numeric value, after earlier fields have already been set. Example:
     * {"childId":7,"syncKind":"x"} sets childId to 7 and then throws.
     */
    public static void populateUsingJsonObject(ChildDataSyncState obj, JSONObject json) throws JSONException {
        if (json.has("childId")) {
            obj.setChildId(json.getInt("childId"));
        }
        if (json.has("syncKind")) {
            obj.setSyncKind(json.getInt("syncKind"));
        }
        if (json.has("syncTimestamp")) {
            obj.setSyncTimestamp(json.getLong("syncTimestamp"));
        }
    }

    /**
     * Consumes one whole object from the reader. A JSON null for any field is skipped and keeps
     * the current value, unlike populateUsingJsonObject, which throws on null; unknown keys are
     * skipped, so extra keys do not stop parsing.
     */
    public static void populateUsingJsonStream(ChildDataSyncState obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("childId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setChildId(reader.nextInt());
                }
            } else if (name.equals("syncKind")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setSyncKind(reader.nextInt());
                }
            } else if (name.equals("syncTimestamp")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setSyncTimestamp(reader.nextLong());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * The update flag is not passed on; every call goes to copy with false, creating a new row
     * each time.
     */
    public static ChildDataSyncState copyOrUpdate(Realm realm, ChildDataSyncState object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * realm.createObject needs an open write transaction; the three values are then copied from
     * newObject onto the new row.
     */
    public static ChildDataSyncState copy(Realm realm, ChildDataSyncState newObject, boolean update) {
        ChildDataSyncState realmObject = realm.createObject(ChildDataSyncState.class);
        realmObject.setChildId(newObject.getChildId());
        realmObject.setSyncKind(newObject.getSyncKind());
        realmObject.setSyncTimestamp(newObject.getSyncTimestamp());
        return realmObject;
    }

    /**
     * Overwrites all three fields of an already managed object in place; no row is created.
     */
    static ChildDataSyncState update(Realm realm, ChildDataSyncState realmObject, ChildDataSyncState newObject) {
        realmObject.setChildId(newObject.getChildId());
        realmObject.setSyncKind(newObject.getSyncKind());
        realmObject.setSyncTimestamp(newObject.getSyncTimestamp());
        return realmObject;
    }

    @Override
    public String toString() {
        // Example output: ChildDataSyncState = [{childId:7},{syncKind:1},{syncTimestamp:1000}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ChildDataSyncState = [");
        stringBuilder.append("{childId:");
        stringBuilder.append(getChildId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{syncKind:");
        stringBuilder.append(getSyncKind());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{syncTimestamp:");
        stringBuilder.append(getSyncTimestamp());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes row identity, not field values, in step with equals, so two rows holding equal
        // fields usually hash differently.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XORing the high half into the low half folds the long into an int; for index 2^32 + 1
        // the fold gives 2^32, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so comparing with a standalone ChildDataSyncState returns
        // false before any row is read.
        if (o == null || getClass() != o.getClass()) return false;
        ChildDataSyncStateRealmProxy otherState = (ChildDataSyncStateRealmProxy) o;
        String path = realm.getPath();
        String otherPath = otherState.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        String tableName = row.getTable().getName();
        String otherTableName = otherState.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;
        if (row.getIndex() != otherState.row.getIndex()) return false;
        return true;
    }

}
