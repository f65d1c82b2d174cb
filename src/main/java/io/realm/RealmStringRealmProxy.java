/*
 * Maps a RealmString onto one row of class_RealmString, whose single string column val holds the
 * text. The accessors call realm.checkIfValid(), resolve the column index through
 * Realm.columnIndices and then read or write the row. initTable and validateTable create or check
 * the table, and the JSON, copy and update helpers fill objects through setVal. hashCode and
 * equals go by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.RealmString;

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
 * Backs a RealmString with a row of table class_RealmString. The accessors read and write that row
 * instead of the inherited fields.
 */
public class RealmStringRealmProxy extends RealmString {

    @Override
    public String getVal() {
        realm.checkIfValid();
        // Unlike the integer proxies, this returns the stored value without any conversion.
        return row.getString(Realm.columnIndices.get("RealmString").get("val"));
    }

    @Override
    public void setVal(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmString").get("val"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Creates the table and its val column only once. Later calls return the existing table
        // untouched.
        if (!transaction.hasTable("class_RealmString")) {
            Table table = transaction.getTable("class_RealmString");
            table.addColumn(ColumnType.STRING, "val");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_RealmString");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_RealmString")) {
            Table table = transaction.getTable("class_RealmString");
            // Exactly one column is allowed, so the loop reads only column 0 into the map.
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
            // Only a STRING column passes, so an integer column of the same name is rejected.
            if (columnTypes.get("val") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'val'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("val");
    }

    public static void populateUsingJsonObject(RealmString obj, JSONObject json) throws JSONException {
        // val is set only when the key exists, and other keys are ignored.
        if (json.has("val")) {
            obj.setVal(json.getString("val"));
        }
    }

    public static void populateUsingJsonStream(RealmString obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null val is skipped. A number is accepted too, since nextString returns its text,
            // so {"val":12} sets val to "12".
            if (name.equals("val") && reader.peek() != JsonToken.NULL) {
                obj.setVal(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * RealmString has no primary key, so every call creates a new row.
     */
    public static RealmString copyOrUpdate(Realm realm, RealmString object, boolean update) {
        return copy(realm, object, false);
    }

    public static RealmString copy(Realm realm, RealmString newObject, boolean update) {
        RealmString realmObject = realm.createObject(RealmString.class);
        // A null source value is stored as the empty string, so copy never passes null to setVal.
        realmObject.setVal(newObject.getVal() != null ? newObject.getVal() : "");
        return realmObject;
    }

    static RealmString update(Realm realm, RealmString realmObject, RealmString newObject) {
        // Applies the same null rule as copy, but to an existing object instead of a new row.
        realmObject.setVal(newObject.getVal() != null ? newObject.getVal() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // A row that is gone prints a marker. A row with val abc prints RealmString = [{val:abc}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RealmString = [");
        stringBuilder.append("{val:");
        stringBuilder.append(getVal());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Uses the row's location and ignores val, which matches equals, so equal texts in two
        // rows still count as different objects.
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
        // A plain RealmString never equals a proxy, because the classes must be identical.
        if (o == null || getClass() != o.getClass()) return false;
        RealmStringRealmProxy aRealmString = (RealmStringRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aRealmString.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRealmString.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aRealmString.row.getIndex()) return false;

        return true;
    }

}
