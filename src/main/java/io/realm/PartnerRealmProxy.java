/*
 * Maps Partner onto the Realm table class_Partner, which has two integer columns, pid and state,
 * and one string column, name. Static methods create and check the table, fill a Partner from
 * JSON, and copy a Partner into a new managed row. The accessors read and write the bound row
 * through column indices that Realm.columnIndices looks up by class name and field name, and each
 * checks first that the Realm is still usable. equals and hashCode compare row identity, not field
 * values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Partner;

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
 * Backs a Partner with a row of table class_Partner. The accessors read and write that row
 * instead of the inherited fields.
 */
public class PartnerRealmProxy extends Partner {

    @Override
    public int getPid() {
        realm.checkIfValid();
        // Integer columns hold 64-bit longs, and the cast narrows the value back to int; values
        // written by setPid always fit.
        return (int) row.getLong(Realm.columnIndices.get("Partner").get("pid"));
    }

    @Override
    public void setPid(int value) {
        realm.checkIfValid();
        // The int widens to a long for the column, and the write needs an open write transaction.
        row.setLong(Realm.columnIndices.get("Partner").get("pid"), value);
    }

    @Override
    public int getState() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Partner").get("state"));
    }

    @Override
    public void setState(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Partner").get("state"), value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Partner").get("name"));
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Partner").get("name"), value);
    }

    /**
     * Creates the table with pid and state as INTEGER columns and name as a STRING column on first
     * use; an existing table is returned as it is.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Partner")) {
            Table table = transaction.getTable("class_Partner");
            table.addColumn(ColumnType.INTEGER, "pid");
            table.addColumn(ColumnType.INTEGER, "state");
            table.addColumn(ColumnType.STRING, "name");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Partner");
    }

    /**
     * Throws IllegalStateException unless the table has exactly three columns: pid and state as
     * INTEGER and name as STRING, in any order. When the table is absent, nothing happens.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Partner")) {
            Table table = transaction.getTable("class_Partner");
            // A fourth column fails here even when pid, state and name are all correct.
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 3; i++) {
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

            if (!columnTypes.containsKey("name")) {
                throw new IllegalStateException("Missing column 'name'");
            }
            if (columnTypes.get("name") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'name'");
            }
        }
    }

    /**
     * The names come in the order in which initTable adds the columns.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("pid", "state", "name");
    }

    /**
     * Only keys present are written. getInt throws JSONException when a present value cannot be
     * read as an int.
     */
    public static void populateUsingJsonObject(Partner obj, JSONObject json) throws JSONException {
        if (json.has("pid")) {
            obj.setPid(json.getInt("pid"));
        }
        if (json.has("state")) {
            obj.setState(json.getInt("state"));
        }
        if (json.has("name")) {
            obj.setName(json.getString("name"));
        }
    }

    /**
     * The reader must be positioned at the start of an object, and this reads it to its end. A
     * null value or an unknown name is skipped, so {"pid":null} leaves pid as it was.
     */
    public static void populateUsingJsonStream(Partner obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("pid") && reader.peek() != JsonToken.NULL) {
                obj.setPid(reader.nextInt());
            } else if (name.equals("state") && reader.peek() != JsonToken.NULL) {
                obj.setState(reader.nextInt());
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Partner has no primary key, so every call creates a new row.
     */
    public static Partner copyOrUpdate(Realm realm, Partner object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new row, which needs a write transaction. pid and state are copied unchanged, and
     * only a null name is replaced with "". The update flag is not read, and the managed object is
     * returned.
     */
    public static Partner copy(Realm realm, Partner newObject, boolean update) {
        Partner realmObject = realm.createObject(Partner.class);
        realmObject.setPid(newObject.getPid());
        realmObject.setState(newObject.getState());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        return realmObject;
    }

    /**
     * Overwrites all three fields of the managed object from newObject, with the same rule that a
     * null name becomes "".
     */
    static Partner update(Realm realm, Partner realmObject, Partner newObject) {
        realmObject.setPid(newObject.getPid());
        realmObject.setState(newObject.getState());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // A deleted row or a closed Realm gives a fixed text instead of a read; otherwise the
        // output is like Partner = [{pid:3},{state:1},{name:...}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Partner = [");
        stringBuilder.append("{pid:");
        stringBuilder.append(getPid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(getState());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash is built only from the Realm path, the table name and the row index, so
        // changing pid, state or name never changes it.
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
        if (o == null || getClass() != o.getClass()) return false;
        PartnerRealmProxy aPartner = (PartnerRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aPartner.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aPartner.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aPartner.row.getIndex()) return false;

        return true;
    }

}
