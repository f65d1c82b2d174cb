/*
 * Maps the StepKind model onto a row of the class_StepKind table, with an int kid and string title
 * and lang. Bound instances read and write their row on every accessor call, each time resolving
 * the column index from Realm.columnIndices under the key StepKind. Static helpers build or
 * validate the table, load fields from JSON, and copy detached objects into new rows. equals and
 * hashCode depend only on the Realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.StepKind;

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
 * Only usable once bound: realm and row come from the superclass and are used by every accessor.
 */
public class StepKindRealmProxy extends StepKind {

    @Override
    public int getKid() {
        // Guards the row access that follows; the index lookup after it runs on every call.
        realm.checkIfValid();
        // Narrowing cast: only the low 32 bits of the stored long survive, so a stored -1 stays -1
        // but 2147483648 reads as -2147483648.
        return (int) row.getLong(Realm.columnIndices.get("StepKind").get("kid"));
    }

    @Override
    public void setKid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("StepKind").get("kid"), value);
    }

    @Override
    public String getTitle() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("StepKind").get("title"));
    }

    @Override
    public void setTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("StepKind").get("title"), value);
    }

    @Override
    public String getLang() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("StepKind").get("lang"));
    }

    @Override
    public void setLang(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("StepKind").get("lang"), value);
    }

    /**
     * The table name is the model name prefixed with class_. Columns are added in kid, title, lang
     * order only on first creation.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_StepKind")) {
            Table table = transaction.getTable("class_StepKind");
            table.addColumn(ColumnType.INTEGER, "kid");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "lang");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_StepKind");
    }

    /**
     * Only checks an existing table: the count must be 3, and kid, title and lang must each be
     * present with INTEGER, STRING and STRING types respectively; the first failure throws
     * IllegalStateException.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_StepKind")) {
            Table table = transaction.getTable("class_StepKind");
            if (table.getColumnCount() != 3) {
                throw new IllegalStateException("Column count does not match");
            }
            // Keyed by name, so the checks below do not depend on column order.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 3; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("kid")) {
                throw new IllegalStateException("Missing column 'kid'");
            }
            if (columnTypes.get("kid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'kid'");
            }

            if (!columnTypes.containsKey("title")) {
                throw new IllegalStateException("Missing column 'title'");
            }
            if (columnTypes.get("title") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'title'");
            }

            if (!columnTypes.containsKey("lang")) {
                throw new IllegalStateException("Missing column 'lang'");
            }
            if (columnTypes.get("lang") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'lang'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("kid", "title", "lang");
    }

    /**
     * Example: {"title":"Walk"} changes only title, leaving kid and lang as they were. Because kid
     * is read first, a kid that getInt cannot convert throws JSONException before anything has
     * been written.
     */
    public static void populateUsingJsonObject(StepKind realmObject, JSONObject json)
        throws JSONException {
        if (json.has("kid")) {
            realmObject.setKid(json.getInt("kid"));
        }
        if (json.has("title")) {
            realmObject.setTitle(json.getString("title"));
        }
        if (json.has("lang")) {
            realmObject.setLang(json.getString("lang"));
        }
    }

    /**
     * Each key's value is consumed exactly once, by nextInt, nextString or skipValue, which keeps
     * the reader in step for the next name; a null kid, for example, is skipped and kid keeps its
     * old value.
     */
    public static void populateUsingJsonStream(StepKind realmObject, JsonReader reader)
        throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("kid")) {
                if (reader.peek() != JsonToken.NULL) {
                    realmObject.setKid(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("title")) {
                if (reader.peek() != JsonToken.NULL) {
                    realmObject.setTitle(reader.nextString());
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
        // Consumes the closing brace so the caller can continue reading after this object.
        reader.endObject();
    }

    /**
     * The update flag is not passed on; every call produces a fresh row via copy.
     */
    public static StepKind copyOrUpdate(Realm realm, StepKind object, boolean update) {
        // The object is Ok to just copy
        return copy(realm, object, false);
    }

    /**
     * Reads newObject through its getters, so it may be a plain detached instance; a null title or
     * lang is stored as an empty string.
     */
    public static StepKind copy(Realm realm, StepKind newObject, boolean update) {
        StepKind realmObject = realm.createObject(StepKind.class);
        realmObject.setKid(newObject.getKid());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        return realmObject;
    }

    /**
     * Writes into an existing object instead of creating a row; a newObject with title null sets
     * title to the empty string.
     */
    static StepKind update(Realm realm, StepKind realmObject, StepKind newObject) {
        realmObject.setKid(newObject.getKid());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("StepKind = [");
        stringBuilder.append("{kid:");
        stringBuilder.append(getKid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(getTitle());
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
        // Combines the Realm path, table name and row index with the 17/31 scheme; a null path or
        // name contributes 0.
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
        // Other classes, including plain StepKind instances, are never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        StepKindRealmProxy aStepKind = (StepKindRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aStepKind.realm.getPath();
        // Null-safe comparison: two null paths count as equal, while a null against a non-null
        // does not.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aStepKind.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aStepKind.row.getIndex()) return false;

        return true;
    }

}
