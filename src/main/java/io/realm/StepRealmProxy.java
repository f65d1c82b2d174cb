/*
 * Maps a Step model object onto one row of the Realm table "class_Step", so that reads and writes
 * go straight to stored columns instead of Java fields. Each accessor first calls
 * realm.checkIfValid() and then reads or writes `row` at a column index it finds by class name and
 * field name. The static helpers handle the table and the data. initTable creates the twelve
 * columns and validateTable checks an existing table against them. The two populate methods fill
 * an object from JSON, and copy and update move values from a plain Step into a stored one. equals
 * and hashCode identify a proxy by realm path, table name and row index, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Step;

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
 * Subclasses Step so a stored object can be handed out wherever a Step is expected, with each
 * overridden accessor rerouted to the row. The `realm` and `row` fields it relies on are declared
 * in a supertype.
 */
public class StepRealmProxy extends Step {

    /**
     * Integer columns hold longs, so the int getters narrow with a cast that keeps only the low 32
     * bits. For example, a stored 4294967297 (2^32 + 1) reads back as 1.
     */
    @Override
    public int getSid() {
        // The validity check comes before the row access in every accessor. This way a closed or
        // unusable realm is reported at the call instead of touching the row.
        realm.checkIfValid();
        // The column index is looked up on every call through two map lookups, first "Step" and
        // then the field name, so no index is cached in the proxy.
        return (int) row.getLong(Realm.columnIndices.get("Step").get("sid"));
    }

    @Override
    public void setSid(int value) {
        realm.checkIfValid();
        // The int value widens to long without loss, so any int round-trips through setSid and
        // getSid unchanged.
        row.setLong(Realm.columnIndices.get("Step").get("sid"), value);
    }

    @Override
    public String getTitle() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Step").get("title"));
    }

    @Override
    public void setTitle(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Step").get("title"), value);
    }

    @Override
    public String getTeaser() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Step").get("teaser"));
    }

    @Override
    public void setTeaser(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Step").get("teaser"), value);
    }

    @Override
    public String getText() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Step").get("text"));
    }

    @Override
    public void setText(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Step").get("text"), value);
    }

    @Override
    public int getTime() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Step").get("time"));
    }

    @Override
    public void setTime(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Step").get("time"), value);
    }

    @Override
    public String getGender() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Step").get("gender"));
    }

    @Override
    public void setGender(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Step").get("gender"), value);
    }

    /**
     * "deleted" is stored as a DOUBLE column, not a boolean or timestamp. The getter returns it as
     * is, with no cast.
     */
    @Override
    public double getDeleted() {
        realm.checkIfValid();
        return row.getDouble(Realm.columnIndices.get("Step").get("deleted"));
    }

    @Override
    public void setDeleted(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Step").get("deleted"), value);
    }

    @Override
    public int getDays() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Step").get("days"));
    }

    @Override
    public void setDays(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Step").get("days"), value);
    }

    @Override
    public int getPeriod() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Step").get("period"));
    }

    @Override
    public void setPeriod(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Step").get("period"), value);
    }

    @Override
    public String getLang() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Step").get("lang"));
    }

    @Override
    public void setLang(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Step").get("lang"), value);
    }

    @Override
    public int getKind() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Step").get("kind"));
    }

    @Override
    public void setKind(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Step").get("kind"), value);
    }

    /**
     * Unlike the other fields, "removed" uses the boolean accessor name isRemoved, and toString,
     * copy and update all call it by that name.
     */
    @Override
    public boolean isRemoved() {
        realm.checkIfValid();
        return row.getBoolean(Realm.columnIndices.get("Step").get("removed"));
    }

    @Override
    public void setRemoved(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("Step").get("removed"), value);
    }

    /**
     * Returns the "class_Step" table and creates its schema only on first use. When the table
     * already exists, its columns are returned untouched, so a schema that differs must be caught
     * by validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_Step")) {
            Table table = transaction.getTable("class_Step");
            // Columns are added in this order. validateTable checks them by name, not position,
            // but the count of twelve must stay in step with getFieldNames and the validator.
            table.addColumn(ColumnType.INTEGER, "sid");
            table.addColumn(ColumnType.STRING, "title");
            table.addColumn(ColumnType.STRING, "teaser");
            table.addColumn(ColumnType.STRING, "text");
            table.addColumn(ColumnType.INTEGER, "time");
            table.addColumn(ColumnType.STRING, "gender");
            table.addColumn(ColumnType.DOUBLE, "deleted");
            table.addColumn(ColumnType.INTEGER, "days");
            table.addColumn(ColumnType.INTEGER, "period");
            table.addColumn(ColumnType.STRING, "lang");
            table.addColumn(ColumnType.INTEGER, "kind");
            table.addColumn(ColumnType.BOOLEAN, "removed");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Step");
    }

    /**
     * Checks an existing "class_Step" table against the expected schema and throws
     * IllegalStateException on the first mismatch. If the table does not exist, it returns without
     * doing anything.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Step")) {
            Table table = transaction.getTable("class_Step");
            // The exact count is checked first, so the loop below can read indices 0 to 11 without
            // going out of range. Tables with an extra or missing column fail here before any name
            // check.
            if (table.getColumnCount() != 12) {
                throw new IllegalStateException("Column count does not match");
            }
            // Maps each column name to its type so the checks below can test by name in any order.
            // If two columns shared a name, the map would keep one entry, and the other expected
            // name would then be reported missing.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 12; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("sid")) {
                throw new IllegalStateException("Missing column 'sid'");
            }
            // Each field is checked in two steps, first for presence and then for type. This way
            // the message tells a missing column apart from one of the wrong type.
            if (columnTypes.get("sid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'sid'");
            }
            if (!columnTypes.containsKey("title")) {
                throw new IllegalStateException("Missing column 'title'");
            }
            if (columnTypes.get("title") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'title'");
            }
            if (!columnTypes.containsKey("teaser")) {
                throw new IllegalStateException("Missing column 'teaser'");
            }
            if (columnTypes.get("teaser") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'teaser'");
            }
            if (!columnTypes.containsKey("text")) {
                throw new IllegalStateException("Missing column 'text'");
            }
            if (columnTypes.get("text") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'text'");
            }
            if (!columnTypes.containsKey("time")) {
                throw new IllegalStateException("Missing column 'time'");
            }
            if (columnTypes.get("time") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'time'");
            }
            if (!columnTypes.containsKey("gender")) {
                throw new IllegalStateException("Missing column 'gender'");
            }
            if (columnTypes.get("gender") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'gender'");
            }
            if (!columnTypes.containsKey("deleted")) {
                throw new IllegalStateException("Missing column 'deleted'");
            }
            if (columnTypes.get("deleted") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'deleted'");
            }
            if (!columnTypes.containsKey("days")) {
                throw new IllegalStateException("Missing column 'days'");
            }
            if (columnTypes.get("days") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'days'");
            }
            if (!columnTypes.containsKey("period")) {
                throw new IllegalStateException("Missing column 'period'");
            }
            if (columnTypes.get("period") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'period'");
            }
            if (!columnTypes.containsKey("lang")) {
                throw new IllegalStateException("Missing column 'lang'");
            }
            if (columnTypes.get("lang") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'lang'");
            }
            if (!columnTypes.containsKey("kind")) {
                throw new IllegalStateException("Missing column 'kind'");
            }
            if (columnTypes.get("kind") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'kind'");
            }
            if (!columnTypes.containsKey("removed")) {
                throw new IllegalStateException("Missing column 'removed'");
            }
            if (columnTypes.get("removed") != ColumnType.BOOLEAN) {
                throw new IllegalStateException("Invalid type 'boolean' for column 'removed'");
            }
        }
    }

    /**
     * Lists the twelve persisted field names in the same order initTable adds them.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("sid", "title", "teaser", "text", "time", "gender", "deleted", "days", "period", "lang", "kind", "removed");
    }

    /**
     * Copies only the keys that are present in the JSON object, so absent keys leave the current
     * values of obj in place. Each value goes through obj's setters, so a proxy passed in is
     * written straight to its row. The getInt, getString, getDouble and getBoolean calls throw
     * JSONException when a value cannot be converted.
     */
    public static void populateUsingJsonObject(Step obj, JSONObject json) throws JSONException {
        if (json.has("sid")) {
            obj.setSid(json.getInt("sid"));
        }
        if (json.has("title")) {
            obj.setTitle(json.getString("title"));
        }
        if (json.has("teaser")) {
            obj.setTeaser(json.getString("teaser"));
        }
        if (json.has("text")) {
            obj.setText(json.getString("text"));
        }
        if (json.has("time")) {
            obj.setTime(json.getInt("time"));
        }
        if (json.has("gender")) {
            obj.setGender(json.getString("gender"));
        }
        if (json.has("deleted")) {
            obj.setDeleted(json.getDouble("deleted"));
        }
        if (json.has("days")) {
            obj.setDays(json.getInt("days"));
        }
        if (json.has("period")) {
            obj.setPeriod(json.getInt("period"));
        }
        if (json.has("lang")) {
            obj.setLang(json.getString("lang"));
        }
        if (json.has("kind")) {
            obj.setKind(json.getInt("kind"));
        }
        if (json.has("removed")) {
            obj.setRemoved(json.getBoolean("removed"));
        }
    }

    /**
     * Reads one JSON object from the stream and sets each known field as its value arrives. A
     * field that appears twice ends up with its last value.
     */
    public static void populateUsingJsonStream(Step obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The peek test sends an explicit JSON null to the final skipValue branch, so a null
            // leaves the field unchanged instead of failing in nextInt or nextString.
            if (name.equals("sid") && reader.peek() != JsonToken.NULL) {
                obj.setSid(reader.nextInt());
            } else if (name.equals("title") && reader.peek() != JsonToken.NULL) {
                obj.setTitle(reader.nextString());
            } else if (name.equals("teaser") && reader.peek() != JsonToken.NULL) {
                obj.setTeaser(reader.nextString());
            } else if (name.equals("text") && reader.peek() != JsonToken.NULL) {
                obj.setText(reader.nextString());
            } else if (name.equals("time") && reader.peek() != JsonToken.NULL) {
                obj.setTime(reader.nextInt());
            } else if (name.equals("gender") && reader.peek() != JsonToken.NULL) {
                obj.setGender(reader.nextString());
            } else if (name.equals("deleted") && reader.peek() != JsonToken.NULL) {
                obj.setDeleted(reader.nextDouble());
            } else if (name.equals("days") && reader.peek() != JsonToken.NULL) {
                obj.setDays(reader.nextInt());
            } else if (name.equals("period") && reader.peek() != JsonToken.NULL) {
                obj.setPeriod(reader.nextInt());
            } else if (name.equals("lang") && reader.peek() != JsonToken.NULL) {
                obj.setLang(reader.nextString());
            } else if (name.equals("kind") && reader.peek() != JsonToken.NULL) {
                obj.setKind(reader.nextInt());
            } else if (name.equals("removed") && reader.peek() != JsonToken.NULL) {
                obj.setRemoved(reader.nextBoolean());
            } else {
                // Every value must be consumed, whether by a next call or by skipValue, or the
                // reader would read the next value where it expects a name. This branch also
                // covers unknown keys and nested objects.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so the reader is positioned after this object, which lets a
        // caller read the objects of an array one after another.
        reader.endObject();
    }

    /**
     * Delegates to copy with update false, so every call creates a new row and no existing row is
     * looked up or overwritten.
     */
    public static Step copyOrUpdate(Realm realm, Step object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new stored Step with realm.createObject and then copies each field from newObject
     * through the proxy setters.
     */
    public static Step copy(Realm realm, Step newObject, boolean update) {
        Step realmObject = realm.createObject(Step.class);
        realmObject.setSid(newObject.getSid());
        // A null string on the source object is stored as "" instead of null. A value copied in
        // this way therefore reads back as "", not null.
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setTeaser(newObject.getTeaser() != null ? newObject.getTeaser() : "");
        realmObject.setText(newObject.getText() != null ? newObject.getText() : "");
        realmObject.setTime(newObject.getTime());
        realmObject.setGender(newObject.getGender() != null ? newObject.getGender() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setDays(newObject.getDays());
        realmObject.setPeriod(newObject.getPeriod());
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        realmObject.setKind(newObject.getKind());
        realmObject.setRemoved(newObject.isRemoved());
        return realmObject;
    }

    /**
     * Overwrites every field of an existing realmObject with newObject's values, using the same
     * rule that null strings become "". No field is skipped, so the result does not depend on what
     * the row held before.
     */
    static Step update(Realm realm, Step realmObject, Step newObject) {
        realmObject.setSid(newObject.getSid());
        realmObject.setTitle(newObject.getTitle() != null ? newObject.getTitle() : "");
        realmObject.setTeaser(newObject.getTeaser() != null ? newObject.getTeaser() : "");
        realmObject.setText(newObject.getText() != null ? newObject.getText() : "");
        realmObject.setTime(newObject.getTime());
        realmObject.setGender(newObject.getGender() != null ? newObject.getGender() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setDays(newObject.getDays());
        realmObject.setPeriod(newObject.getPeriod());
        realmObject.setLang(newObject.getLang() != null ? newObject.getLang() : "");
        realmObject.setKind(newObject.getKind());
        realmObject.setRemoved(newObject.isRemoved());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object is printed as a fixed text, so its getters, which would run
        // realm.checkIfValid() on an unusable object, are never called.
        if (!isValid()) { return "Invalid object"; }
        // Produces text such as "Step = [{sid:3},{title:Walk},...,{removed:false}]", with the
        // fields in schema order and the brace groups joined by commas.
        StringBuilder stringBuilder = new StringBuilder("Step = [");
        stringBuilder.append("{sid:");
        stringBuilder.append(getSid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(getTitle());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{teaser:");
        stringBuilder.append(getTeaser());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{text:");
        stringBuilder.append(getText());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{time:");
        stringBuilder.append(getTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{gender:");
        stringBuilder.append(getGender());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deleted:");
        stringBuilder.append(getDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{days:");
        stringBuilder.append(getDays());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{period:");
        stringBuilder.append(getPeriod());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lang:");
        stringBuilder.append(getLang());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{kind:");
        stringBuilder.append(getKind());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{removed:");
        stringBuilder.append(isRemoved());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the realm path, the table name and the row index with the 17/31 pattern, so two
     * proxies for the same row get the same hash whatever their field values are. As a worked case
     * with both names null and a row index of 5: 17 becomes 527, then 16337, then 506447, and
     * adding 5 gives 506452.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR-ing its high half into its low half. For an
        // index below 2^32 the high half is zero, so the index itself is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point at the same row index of the
     * same table in the same realm file, which matches what hashCode combines. Field values are
     * not compared, so a plain Step is never equal to a proxy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepRealmProxy aStep = (StepRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aStep.realm.getPath();
        // Two null paths count as equal, and a null compared with a non-null path does not. The
        // table-name check below follows the same rule.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aStep.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Only the row index is left to compare, because realm and table already matched above.
        if (row.getIndex() != aStep.row.getIndex()) return false;

        return true;
    }

}
