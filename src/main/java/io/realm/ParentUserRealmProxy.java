/*
 * Maps ParentUser onto the Realm table class_ParentUser, which has five string columns. Static
 * methods create and check that table, fill a ParentUser from JSON, and copy a ParentUser into a
 * new managed row. The instance accessors read and write the bound row through a column index that
 * Realm.columnIndices looks up by class name and then field name. Every accessor first checks that
 * the Realm is still usable. Equality and hashing follow the row's identity, meaning the Realm
 * path, table and row index, and not the field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.ParentUser;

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
 * Backs a ParentUser with a row of table class_ParentUser. The accessors read and write that row
 * instead of the inherited fields.
 */
public class ParentUserRealmProxy extends ParentUser {

    @Override
    public String getUid() {
        // Throws before the row is touched when this Realm can no longer be used here, for example
        // after it was closed.
        realm.checkIfValid();
        // The column index is looked up on each call, first by class name and then by field name.
        return row.getString(Realm.columnIndices.get("ParentUser").get("uid"));
    }

    @Override
    public void setUid(String value) {
        realm.checkIfValid();
        // Writing a row needs an open write transaction on this Realm; the same holds for every
        // setter below.
        row.setString(Realm.columnIndices.get("ParentUser").get("uid"), value);
    }

    @Override
    public String getToken() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("ParentUser").get("token"));
    }

    @Override
    public void setToken(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ParentUser").get("token"), value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("ParentUser").get("name"));
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ParentUser").get("name"), value);
    }

    @Override
    public String getEmail() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("ParentUser").get("email"));
    }

    @Override
    public void setEmail(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ParentUser").get("email"), value);
    }

    @Override
    public String getPasswordHash() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("ParentUser").get("passwordHash"));
    }

    @Override
    public void setPasswordHash(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ParentUser").get("passwordHash"), value);
    }

    /**
     * On first use this creates the table with its five string columns; when the table already
     * exists it is returned without its columns being checked, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_ParentUser")) {
            Table table = transaction.getTable("class_ParentUser");
            table.addColumn(ColumnType.STRING, "uid");
            table.addColumn(ColumnType.STRING, "token");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.STRING, "email");
            table.addColumn(ColumnType.STRING, "passwordHash");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_ParentUser");
    }

    /**
     * Throws IllegalStateException unless the table has exactly five columns named uid, token,
     * name, email and passwordHash, each of type STRING. Column order is not checked because the
     * columns are read into a map keyed by name. When the table does not exist yet, nothing is
     * checked.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_ParentUser")) {
            Table table = transaction.getTable("class_ParentUser");
            // The count is checked first so that the loop below reads only existing columns. A
            // table with six columns fails here even if the five known ones are correct.
            if (table.getColumnCount() != 5) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 5; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("uid")) {
                throw new IllegalStateException("Missing column 'uid'");
            }
            if (columnTypes.get("uid") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'uid'");
            }

            if (!columnTypes.containsKey("token")) {
                throw new IllegalStateException("Missing column 'token'");
            }
            if (columnTypes.get("token") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'token'");
            }

            if (!columnTypes.containsKey("name")) {
                throw new IllegalStateException("Missing column 'name'");
            }
            if (columnTypes.get("name") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'name'");
            }

            if (!columnTypes.containsKey("email")) {
                throw new IllegalStateException("Missing column 'email'");
            }
            if (columnTypes.get("email") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'email'");
            }

            if (!columnTypes.containsKey("passwordHash")) {
                throw new IllegalStateException("Missing column 'passwordHash'");
            }
            if (columnTypes.get("passwordHash") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'passwordHash'");
            }
        }
    }

    /**
     * The names come in the same order as the columns that initTable adds.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("uid", "token", "name", "email", "passwordHash");
    }

    /**
     * Only keys present in the JSON are written; an absent key leaves that field's current value
     * in place.
     */
    public static void populateUsingJsonObject(ParentUser obj, JSONObject json) throws JSONException {
        if (json.has("uid")) {
            obj.setUid(json.getString("uid"));
        }
        if (json.has("token")) {
            obj.setToken(json.getString("token"));
        }
        if (json.has("name")) {
            obj.setName(json.getString("name"));
        }
        if (json.has("email")) {
            obj.setEmail(json.getString("email"));
        }
        if (json.has("passwordHash")) {
            obj.setPasswordHash(json.getString("passwordHash"));
        }
    }

    /**
     * The reader must be positioned at the start of an object, and this consumes it through its
     * end. A null value or an unknown name is skipped, leaving the field unchanged; for example,
     * {"name":null,"age":3} changes nothing.
     */
    public static void populateUsingJsonStream(ParentUser obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("uid") && reader.peek() != JsonToken.NULL) {
                obj.setUid(reader.nextString());
            } else if (name.equals("token") && reader.peek() != JsonToken.NULL) {
                obj.setToken(reader.nextString());
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName(reader.nextString());
            } else if (name.equals("email") && reader.peek() != JsonToken.NULL) {
                obj.setEmail(reader.nextString());
            } else if (name.equals("passwordHash") && reader.peek() != JsonToken.NULL) {
                obj.setPasswordHash(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * ParentUser has no primary key, so every call creates a new row.
     */
    public static ParentUser copyOrUpdate(Realm realm, ParentUser object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Creates a new row, which needs a write transaction, and copies each field into it, storing
     * "" for any null string: a user with a null token gets "" as token. The update flag is not
     * read. The managed object is returned, not newObject.
     */
    public static ParentUser copy(Realm realm, ParentUser newObject, boolean update) {
        ParentUser realmObject = realm.createObject(ParentUser.class);
        realmObject.setUid(newObject.getUid() != null ? newObject.getUid() : "");
        realmObject.setToken(newObject.getToken() != null ? newObject.getToken() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setEmail(newObject.getEmail() != null ? newObject.getEmail() : "");
        realmObject.setPasswordHash(newObject.getPasswordHash() != null ? newObject.getPasswordHash() : "");
        return realmObject;
    }

    /**
     * Overwrites every field of an existing managed object from newObject, using the same
     * null-to-"" rule as copy, and returns that same managed object.
     */
    static ParentUser update(Realm realm, ParentUser realmObject, ParentUser newObject) {
        realmObject.setUid(newObject.getUid() != null ? newObject.getUid() : "");
        realmObject.setToken(newObject.getToken() != null ? newObject.getToken() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setEmail(newObject.getEmail() != null ? newObject.getEmail() : "");
        realmObject.setPasswordHash(newObject.getPasswordHash() != null ? newObject.getPasswordHash() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // Once the row has been deleted or the Realm closed, this returns a fixed text instead of
        // reading the row; otherwise the output looks like ParentUser =
        // [{uid:...},{token:...},...] with each stored value.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ParentUser = [");
        stringBuilder.append("{uid:");
        stringBuilder.append(getUid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{token:");
        stringBuilder.append(getToken());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{email:");
        stringBuilder.append(getEmail());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{passwordHash:");
        stringBuilder.append(getPasswordHash());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the Realm path, the table name and the row index in steps of 17 and 31, so objects
     * that equals treats as equal get equal hashes. The 64-bit index is folded into 32 bits: index
     * 5 gives 5 ^ 0 = 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only when they share a class, a Realm path, a table name and a row
     * index. Field values are not compared, so two rows holding identical data are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParentUserRealmProxy aParentUser = (ParentUserRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aParentUser.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aParentUser.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aParentUser.row.getIndex()) return false;

        return true;
    }

}
