/*
 * Maps a RealmInt onto one row of the class_RealmInt table, whose single integer column val holds
 * the value. getVal and setVal call realm.checkIfValid(), find the column index in
 * Realm.columnIndices and then work on the row directly. initTable and validateTable create or
 * check the table. The JSON, copy and update helpers move values only through setVal, and hashCode
 * and equals identify an object by the row's realm path, table and index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.RealmInt;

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

/**
 * Backs a RealmInt with a row of table class_RealmInt. The accessors read and write that row
 * instead of the inherited fields.
 */
public class RealmIntRealmProxy extends RealmInt {

    @Override
    public int getVal() {
        realm.checkIfValid();
        // The cast to int keeps only the low 32 bits of the stored long.
        return (int) row.getLong(Realm.columnIndices.get("RealmInt").get("val"));
    }

    @Override
    public void setVal(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("RealmInt").get("val"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Adds the val column only when the table is new. An existing table comes back unchanged,
        // whatever its columns.
        if (!transaction.hasTable("class_RealmInt")) {
            Table table = transaction.getTable("class_RealmInt");
            table.addColumn(ColumnType.INTEGER, "val");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_RealmInt");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_RealmInt")) {
            Table table = transaction.getTable("class_RealmInt");
            // Exactly one column is allowed, so the loop below reads only column 0.
            if (table.getColumnCount() != 1) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 1; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("val")) {
                throw new IllegalStateException("Missing column 'val'");
            }
            // A val column of any type other than INTEGER is rejected.
            if (columnTypes.get("val") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'val'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("val");
    }

    public static void populateUsingJsonObject(RealmInt obj, JSONObject json) throws JSONException {
        // An absent val leaves the object unchanged. A JSON null value makes getInt throw
        // JSONException.
        if (json.has("val")) {
            obj.setVal(json.getInt("val"));
        }
    }

    public static void populateUsingJsonStream(RealmInt obj, JsonReader reader) throws IOException {
        // Reads one whole object and skips other names and a null val. For {"val":9,"x":true} only
        // val is set, to 9.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("val") && reader.peek() != JsonToken.NULL) {
                obj.setVal(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * RealmInt has no primary key, so every call creates a new row.
     */
    public static RealmInt copyOrUpdate(Realm realm, RealmInt object, boolean update) {
        return copy(realm, object, false);
    }

    public static RealmInt copy(Realm realm, RealmInt newObject, boolean update) {
        // Creates a new row in the realm and copies val into it, leaving newObject as it was.
        RealmInt realmObject = realm.createObject(RealmInt.class);
        realmObject.setVal(newObject.getVal());
        return realmObject;
    }

    static RealmInt update(Realm realm, RealmInt realmObject, RealmInt newObject) {
        // Writes into the existing object rather than creating a row.
        realmObject.setVal(newObject.getVal());
        return realmObject;
    }

    @Override
    public String toString() {
        // An object whose row is gone prints a marker instead of reading val. A row with val 9
        // prints RealmInt = [{val:9}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RealmInt = [");
        stringBuilder.append("{val:");
        stringBuilder.append(getVal());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Built from the row's location, not from val, so it agrees with equals. For row index 5
        // the folded index term is 5.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another RealmIntRealmProxy can be equal, and only when both have the same realm
        // path, table name and row index.
        if (o == null || getClass() != o.getClass()) return false;
        RealmIntRealmProxy aRealmInt = (RealmIntRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aRealmInt.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRealmInt.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aRealmInt.row.getIndex()) return false;

        return true;
    }

}
