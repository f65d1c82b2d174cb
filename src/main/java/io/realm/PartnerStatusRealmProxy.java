/*
 * Maps a PartnerStatus onto one row of table class_PartnerStatus, with integer columns pid and
 * state. Each getter and setter calls realm.checkIfValid(), then finds the column index in
 * Realm.columnIndices by class and field name, then works on the row directly. initTable creates
 * the table when it is absent, and validateTable rejects a table whose columns differ in count,
 * name or type. The JSON, copy and update helpers write only through the setters. hashCode and
 * equals identify an object by realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.PartnerStatus;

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
 * Backs a PartnerStatus with a row of table class_PartnerStatus. The accessors read and write that row
 * instead of the inherited fields.
 */
public class PartnerStatusRealmProxy extends PartnerStatus {

    @Override
    public int getPid() {
        realm.checkIfValid();
        // The column stores a long, and the cast keeps its low 32 bits, so a value outside int
        // range comes back changed.
        return (int) row.getLong(Realm.columnIndices.get("PartnerStatus").get("pid"));
    }

    @Override
    public void setPid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("PartnerStatus").get("pid"), value);
    }

    @Override
    public int getState() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("PartnerStatus").get("state"));
    }

    @Override
    public void setState(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("PartnerStatus").get("state"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Columns are added only when the table is new. An existing table is returned without
        // checks, which validateTable does.
        if (!transaction.hasTable("class_PartnerStatus")) {
            Table table = transaction.getTable("class_PartnerStatus");
            table.addColumn(ColumnType.INTEGER, "pid");
            table.addColumn(ColumnType.INTEGER, "state");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_PartnerStatus");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_PartnerStatus")) {
            Table table = transaction.getTable("class_PartnerStatus");
            if (table.getColumnCount() != 2) {
                throw new IllegalStateException("Column count does not match");
            }
            // Keyed by name: if two columns shared a name, one entry would be lost and a
            // missing-column check below would fail.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 2; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("pid")) {
                throw new IllegalStateException("Missing column 'pid'");
            }
            if (columnTypes.get("pid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'pid'");
            }

            if (!columnTypes.containsKey("state")) {
                throw new IllegalStateException("Missing column 'state'");
            }
            if (columnTypes.get("state") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'state'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("pid", "state");
    }

    /**
     * Only keys present in json are written, and absent keys leave the values as they were. A key
     * holding JSON null makes getInt throw JSONException.
     */
    public static void populateUsingJsonObject(PartnerStatus obj, JSONObject json) throws JSONException {
        if (json.has("pid")) {
            obj.setPid(json.getInt("pid"));
        }
        if (json.has("state")) {
            obj.setState(json.getInt("state"));
        }
    }

    public static void populateUsingJsonStream(PartnerStatus obj, JsonReader reader) throws IOException {
        // Consumes one whole object and skips unknown names and null values, which keeps the
        // reader in step. For {"pid":3,"state":null,"x":1} only pid is set, to 3.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("pid") && reader.peek() != JsonToken.NULL) {
                obj.setPid(reader.nextInt());
            } else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
                obj.setState(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * PartnerStatus has no primary key, so every call creates a new row.
     */
    public static PartnerStatus copyOrUpdate(Realm realm, PartnerStatus object, boolean update) {
        return copy(realm, object, false);
    }

    public static PartnerStatus copy(Realm realm, PartnerStatus newObject, boolean update) {
        // Every call makes a new row. Both values are copied from newObject through the setters,
        // and newObject itself is only read.
        PartnerStatus realmObject = realm.createObject(PartnerStatus.class);
        realmObject.setPid(newObject.getPid());
        realmObject.setState(newObject.getState());
        return realmObject;
    }

    static PartnerStatus update(Realm realm, PartnerStatus realmObject, PartnerStatus newObject) {
        realmObject.setPid(newObject.getPid());
        realmObject.setState(newObject.getState());
        return realmObject;
    }

    @Override
    public String toString() {
        // An object whose row is gone prints a marker instead of reaching the accessors. A row
        // with pid 7 and state 2 prints PartnerStatus = [{pid:7},{state:2}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("PartnerStatus = [");
        stringBuilder.append("{pid:");
        stringBuilder.append(getPid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(getState());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash comes from where the row lives, not from pid or state, so it agrees with
        // equals.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR of its two halves. For index 5 the high half
        // is 0, so the term is 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used instead of instanceof, so a plain PartnerStatus never equals a proxy,
        // even with the same values.
        if (o == null || getClass() != o.getClass()) return false;
        PartnerStatusRealmProxy aPartnerStatus = (PartnerStatusRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aPartnerStatus.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aPartnerStatus.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aPartnerStatus.row.getIndex()) return false;

        return true;
    }

}
