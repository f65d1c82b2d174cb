/*
 * Maps the NoteStatus model onto a Realm table named class_NoteStatus that has a single integer
 * column, id. The accessor overrides read and write the backing row through a column index, which
 * is looked up by class and field name after the Realm is checked. Static helpers create or check
 * the table schema, fill an object from JSON, and copy an object into a Realm as a new row.
 * Equality and hashing depend on where the row sits, not on its field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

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

public class NoteStatusRealmProxy extends com.solnodor.Network.Model.Status.NoteStatus {

    @Override
    public int getId() {
        // Fails through the Realm before the row is touched if the Realm reports itself invalid.
        realm.checkIfValid();
        // The column index comes from a static map keyed first by "NoteStatus" and then by field
        // name. The stored long is narrowed to int, so values outside the int range would wrap.
        return (int) row.getLong(Realm.columnIndices.get("NoteStatus").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("NoteStatus").get("id"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // hasTable is tested first because getTable returns a table either way; on the first pass
        // that table is new and still needs its column.
        if (!transaction.hasTable("class_NoteStatus")) {
            Table table = transaction.getTable("class_NoteStatus");
            table.addColumn(ColumnType.INTEGER, "id");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_NoteStatus");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // If class_NoteStatus does not exist yet, nothing is checked and no exception is thrown.
        if (transaction.hasTable("class_NoteStatus")) {
            Table table = transaction.getTable("class_NoteStatus");
            // The count check runs before any name lookup, so an extra or missing column fails
            // here even if id itself is correct.
            if (table.getColumnCount() != 1) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Column names are mapped to their types so the checks below can find id by name
            // rather than by position.
            for (long i = 0; i < 1; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("id");
    }

    public static void populateUsingJsonObject(com.solnodor.Network.Model.Status.NoteStatus obj, JSONObject json)
        throws JSONException {
        // A missing id key leaves the current id unchanged; getInt throws JSONException when the
        // value cannot be read as an int.
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
    }

    public static void populateUsingJsonStream(com.solnodor.Network.Model.Status.NoteStatus obj, JsonReader reader)
        throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null for id and any unknown key are both consumed with skipValue, so the
            // reader stays positioned at the next name.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static com.solnodor.Network.Model.Status.NoteStatus copyOrUpdate(Realm realm,
        com.solnodor.Network.Model.Status.NoteStatus object, boolean update) {
        // The update flag is not passed on: every call goes to copy with false and creates a fresh
        // row.
        return copy(realm, object, false);
    }

    public static com.solnodor.Network.Model.Status.NoteStatus copy(Realm realm,
        com.solnodor.Network.Model.Status.NoteStatus newObject, boolean update) {
        com.solnodor.Network.Model.Status.NoteStatus realmObject = realm.createObject(com.solnodor.Network.Model.Status.NoteStatus.class);
        realmObject.setId(newObject.getId());
        return realmObject;
    }

    static com.solnodor.Network.Model.Status.NoteStatus update(Realm realm,
        com.solnodor.Network.Model.Status.NoteStatus realmObject,
        com.solnodor.Network.Model.Status.NoteStatus newObject) {
        realmObject.setId(newObject.getId());
        return realmObject;
    }

    @Override
    public String toString() {
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("NoteStatus = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Mixes realm path, table name and row index with the 17/31 scheme; the index's high and
        // low 32 bits are XORed, so index 5 contributes 5.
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
        // Two proxies are equal only when they point at the same row index of the same table in a
        // Realm with the same path, whatever their id values.
        if (o == null || getClass() != o.getClass()) return false;
        NoteStatusRealmProxy aNoteStatus = (NoteStatusRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aNoteStatus.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aNoteStatus.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aNoteStatus.row.getIndex()) return false;

        return true;
    }

}
