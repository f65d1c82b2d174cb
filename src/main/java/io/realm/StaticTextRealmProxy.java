/*
 * Binds the StaticText model to a Realm table row: each getter and setter reads or writes one
 * column of the object's row, finding the column index by model and field name in
 * Realm.columnIndices. Static helpers create the table when absent, check an existing table's
 * schema, fill an object from JSON, and copy a detached object into a new row. The integer column
 * type and string columns text and lang must be listed alike in getFieldNames, initTable and
 * validateTable. Equality and hashing use the row's location, not its field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.StaticText;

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
 * Accessors rely on the inherited realm and row fields, so they work only on an instance bound to
 * a row.
 */
public class StaticTextRealmProxy extends StaticText {

    @Override
    public int getType() {
        realm.checkIfValid();
        // The stored long is narrowed to int, so a stored 4294967297 would read back as 1.
        return (int) row.getLong(Realm.columnIndices.get("StaticText").get("type"));
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("StaticText").get("type"), value);
    }

    @Override
    public String getText() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("StaticText").get("text"));
    }

    @Override
    public void setText(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("StaticText").get("text"), value);
    }

    @Override
    public String getLang() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("StaticText").get("lang"));
    }

    @Override
    public void setLang(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("StaticText").get("lang"), value);
    }

    /**
     * Adds the three columns only when the table is new; an existing table is returned untouched
     * with no schema check, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_StaticText")) {
            Table table = transaction.getTable("class_StaticText");
            table.addColumn(ColumnType.INTEGER, "type");
            table.addColumn(ColumnType.STRING, "text");
            table.addColumn(ColumnType.STRING, "lang");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_StaticText");
    }

    /**
     * Skips a missing table. Otherwise it needs exactly 3 columns, maps each name to its type,
     * then checks each expected column in turn, throwing IllegalStateException on the first
     * missing name or wrong type.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_StaticText")) {
            Table table = transaction.getTable("class_StaticText");
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("type")) {
                throw new IllegalStateException("Missing column 'type'");
            }
            if (columnTypes.get("type") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'type'");
            }

            if (!columnTypes.containsKey("text")) {
                throw new IllegalStateException("Missing column 'text'");
            }
            if (columnTypes.get("text") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'text'");
            }

            if (!columnTypes.containsKey("lang")) {
                throw new IllegalStateException("Missing column 'lang'");
            }
            if (columnTypes.get("lang") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'lang'");
            }
        }
    }

    /**
     * Same names and order as the columns created by initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("type", "text", "lang");
    }

    /**
     * Writes only keys present in the JSON, so a missing key leaves that field as it was; a type
     * value that getInt cannot read as an int raises JSONException.
     */
    public static void populateUsingJsonObject(StaticText realmObject, JSONObject json)
        throws JSONException {
        if (json.has("type")) {
            realmObject.setType(json.getInt("type"));
        }
        if (json.has("text")) {
            realmObject.setText(json.getString("text"));
        }
        if (json.has("lang")) {
            realmObject.setLang(json.getString("lang"));
        }
    }

    /**
     * A JSON null or an unknown key is consumed with skipValue and changes nothing, so
     * {"type":2,"text":null,"x":1} sets only type to 2. The closing brace is consumed too, leaving
     * the reader after this object.
     */
    public static void populateUsingJsonStream(StaticText realmObject, JsonReader reader)
        throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                if (reader.peek() != JsonToken.NULL) {
                    realmObject.setType(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("text")) {
                if (reader.peek() != JsonToken.NULL) {
                    realmObject.setText(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("lang")) {
                if (reader.peek() != JsonToken.NULL) {
                    realmObject.setLang(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Always delegates to copy with update false, so each call inserts a new row.
     */
    public static StaticText copyOrUpdate(Realm realm, StaticText object, boolean update) {
        // The object is Ok to just copy
        return copy(realm, object, false);
    }

    /**
     * Null strings become empty strings in the new row: a source with text null and lang en yields
     * text empty and lang en.
     */
    public static StaticText copy(Realm realm, StaticText newObject, boolean update) {
        StaticText realmObject = realm.createObject(StaticText.class);
        realmObject.setType(newObject.getType());
        realmObject.setText(newObject.getText() != null ? newObject.getText() : "");
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        return realmObject;
    }

    /**
     * Overwrites every field of the given object in place, with the same null rule as copy, and
     * returns that object.
     */
    static StaticText update(Realm realm, StaticText realmObject, StaticText newObject) {
        realmObject.setType(newObject.getType());
        realmObject.setText(newObject.getText() != null ? newObject.getText() : "");
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // Returns a fixed marker for an invalid object; otherwise prints, for example, StaticText
        // = [{type:1},{text:Hi},{lang:en}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("StaticText = [");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{text:");
        stringBuilder.append(getText());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lang:");
        stringBuilder.append(getLang());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Uses only the row's location, so it agrees with equals even after field values change.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the high 32 bits of the index into the low ones: index 4294967297 gives 4294967297
        // ^ 1 = 4294967296, which casts to int 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a bound proxy never equals a plain StaticText with the same field
        // values.
        if (o == null || getClass() != o.getClass()) return false;

        StaticTextRealmProxy aStaticText = (StaticTextRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aStaticText.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aStaticText.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aStaticText.row.getIndex()) return false;

        return true;
    }

}
