/*
 * Backs the Image model with a row of the "class_Image" table: each overridden getter and setter
 * first calls realm.checkIfValid() and then reads or writes the row column found by name through
 * Realm.columnIndices under "Image". Static helpers create that table with eight columns and "id"
 * as primary key, check an existing table against the same layout, and fill an Image from a
 * JSONObject or a streaming JsonReader. copyOrUpdate routes an incoming Image either to copy,
 * which creates a new row, or to update, which rewrites the row already holding the same id.
 * Equality and hashing identify the stored row by realm path, table name and row index, not by
 * field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Image;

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
 * Every accessor dereferences both realm and row, so a proxy must have both set, as copyOrUpdate
 * does, before any getter, setter, toString, hashCode or equals is called.
 */
public class ImageRealmProxy extends Image {

    @Override
    public int getId() {
        // Column positions are looked up by name on every access rather than cached, so
        // Realm.columnIndices must already hold an "Image" entry with this field's name.
        realm.checkIfValid();
        // The column stores a long; the cast keeps only the low 32 bits, so a stored value above
        // Integer.MAX_VALUE comes back as a different int.
        return (int) row.getLong(Realm.columnIndices.get("Image").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Image").get("id"), value);
    }

    @Override
    public int getIid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Image").get("iid"));
    }

    @Override
    public void setIid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Image").get("iid"), value);
    }

    @Override
    public String getUri() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Image").get("uri"));
    }

    @Override
    public void setUri(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Image").get("uri"), value);
    }

    @Override
    public double getDeleted() {
        realm.checkIfValid();
        // deleted is kept in a DOUBLE column, matching the type that initTable adds and
        // validateTable requires.
        return row.getDouble(Realm.columnIndices.get("Image").get("deleted"));
    }

    @Override
    public void setDeleted(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Image").get("deleted"), value);
    }

    @Override
    public String getLocalFilePath() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Image").get("localFilePath"));
    }

    @Override
    public void setLocalFilePath(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Image").get("localFilePath"), value);
    }

    @Override
    public String getThumbnailPath() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Image").get("thumbnailPath"));
    }

    @Override
    public void setThumbnailPath(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Image").get("thumbnailPath"), value);
    }

    @Override
    public long getLastSync() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("Image").get("lastSync"));
    }

    @Override
    public void setLastSync(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Image").get("lastSync"), value);
    }

    @Override
    public long getModified() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("Image").get("modified"));
    }

    @Override
    public void setModified(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Image").get("modified"), value);
    }

    /**
     * Only a missing table is created and given columns; the order of the addColumn calls fixes
     * column indices 0 to 7, the same order getFieldNames returns. An existing table is returned
     * as it is, without checking its columns.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Image")) {
            Table table = transaction.getTable("class_Image");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.INTEGER, "iid");
            table.addColumn(ColumnType.STRING, "uri");
            table.addColumn(ColumnType.DOUBLE, "deleted");
            table.addColumn(ColumnType.STRING, "localFilePath");
            table.addColumn(ColumnType.STRING, "thumbnailPath");
            table.addColumn(ColumnType.INTEGER, "lastSync");
            table.addColumn(ColumnType.INTEGER, "modified");
            // Marking "id" as primary key is what lets copyOrUpdate read it back through
            // getPrimaryKey and find rows by id.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_Image");
    }

    /**
     * Does nothing when the table is absent; otherwise throws IllegalStateException at the first
     * mismatch, testing the column count first and then each expected name and type in field
     * order.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Image")) {
            Table table = transaction.getTable("class_Image");
            // Exactly eight columns are required, so a table with the eight expected columns plus
            // one more still fails here.
            if (table.getColumnCount() != 8) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Collecting a name-to-type map makes the checks below independent of column position;
            // a table with "uri" at index 0 still passes if every name and type matches.
            for (long i = 0; i < 8; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            // ColumnType.INTEGER covers both the int fields and the long fields lastSync and
            // modified; the type quoted in each message is the Java field type, not the column
            // type.
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }
            if (!columnTypes.containsKey("iid")) {
                throw new IllegalStateException("Missing column 'iid'");
            }
            if (columnTypes.get("iid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'iid'");
            }
            if (!columnTypes.containsKey("uri")) {
                throw new IllegalStateException("Missing column 'uri'");
            }
            if (columnTypes.get("uri") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'uri'");
            }
            if (!columnTypes.containsKey("deleted")) {
                throw new IllegalStateException("Missing column 'deleted'");
            }
            if (columnTypes.get("deleted") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'deleted'");
            }
            if (!columnTypes.containsKey("localFilePath")) {
                throw new IllegalStateException("Missing column 'localFilePath'");
            }
            if (columnTypes.get("localFilePath") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'localFilePath'");
            }
            if (!columnTypes.containsKey("thumbnailPath")) {
                throw new IllegalStateException("Missing column 'thumbnailPath'");
            }
            if (columnTypes.get("thumbnailPath") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'thumbnailPath'");
            }
            if (!columnTypes.containsKey("lastSync")) {
                throw new IllegalStateException("Missing column 'lastSync'");
            }
            if (columnTypes.get("lastSync") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'lastSync'");
            }
            if (!columnTypes.containsKey("modified")) {
                throw new IllegalStateException("Missing column 'modified'");
            }
            if (columnTypes.get("modified") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'modified'");
            }
        }
    }

    /**
     * Same names and order as the columns added in initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("id", "iid", "uri", "deleted", "localFilePath", "thumbnailPath", "lastSync", "modified");
    }

    /**
     * Only keys present in the JSON are applied; a missing key leaves that field as it was. A
     * value of the wrong type makes the org.json getter throw JSONException, and fields applied
     * before it stay set.
     */
    public static void populateUsingJsonObject(Image obj, JSONObject json) throws JSONException {
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("iid")) {
            obj.setIid(json.getInt("iid"));
        }
        if (json.has("uri")) {
            obj.setUri(json.getString("uri"));
        }
        if (json.has("deleted")) {
            obj.setDeleted(json.getDouble("deleted"));
        }
        if (json.has("localFilePath")) {
            obj.setLocalFilePath(json.getString("localFilePath"));
        }
        if (json.has("thumbnailPath")) {
            obj.setThumbnailPath(json.getString("thumbnailPath"));
        }
        if (json.has("lastSync")) {
            obj.setLastSync(json.getLong("lastSync"));
        }
        if (json.has("modified")) {
            obj.setModified(json.getLong("modified"));
        }
    }

    /**
     * Reads one JSON object starting at the reader's current position, which must be the object's
     * opening brace. Keys may arrive in any order, a repeated key overwrites the earlier value,
     * and unknown keys are consumed by skipValue so the reader stays aligned on the next name.
     */
    public static void populateUsingJsonStream(Image obj, JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Peeking for NULL before reading matters because nextInt on a null token throws; for
            // example {"uri": null} falls to skipValue and leaves uri unchanged.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("iid") && reader.peek() != JsonToken.NULL) {
                obj.setIid(reader.nextInt());
            } else if (name.equals("uri") && reader.peek() != JsonToken.NULL) {
                obj.setUri(reader.nextString());
            } else if (name.equals("deleted") && reader.peek() != JsonToken.NULL) {
                obj.setDeleted(reader.nextDouble());
            } else if (name.equals("localFilePath") && reader.peek() != JsonToken.NULL) {
                obj.setLocalFilePath(reader.nextString());
            } else if (name.equals("thumbnailPath") && reader.peek() != JsonToken.NULL) {
                obj.setThumbnailPath(reader.nextString());
            } else if (name.equals("lastSync") && reader.peek() != JsonToken.NULL) {
                obj.setLastSync(reader.nextLong());
            } else if (name.equals("modified") && reader.peek() != JsonToken.NULL) {
                obj.setModified(reader.nextLong());
            } else {
                reader.skipValue();
            }
        }
        // Consuming the closing brace leaves the reader positioned after this object, so the
        // caller can keep reading.
        reader.endObject();
    }

    /**
     * With update false a new row is always created. With update true the first row whose primary
     * key equals object.getId() is looked up: a hit rewrites that row, a miss falls back to copy.
     * For example id 5 with a stored row holding id 5 is updated in place, while id 6 with no such
     * row gets a new row.
     */
    public static Image copyOrUpdate(Realm realm, Image object, boolean update) {
        Image realmObject = null;
        boolean canUpdate = update;
        if (update) {
            Table table = realm.getTable(Image.class);
            long pkColumnIndex =  table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists
            if (rowIndex != -1L) {
                // A fresh proxy is bound to the found row by setting realm and row directly, so
                // the setters in update write into the stored data.
                realmObject = new ImageRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object);
        } else {
            return copy(realm, object, update);
        }
    }

    /**
     * Creates a row with realm.createObject and writes all eight fields into it; a null string
     * field is stored as an empty string, so a null uri comes back from the new object as "".
     */
    public static Image copy(Realm realm, Image newObject, boolean update) {
        Image realmObject = realm.createObject(Image.class);
        realmObject.setId(newObject.getId());
        realmObject.setIid(newObject.getIid());
        realmObject.setUri(newObject.getUri() != null ? newObject.getUri() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLocalFilePath(newObject.getLocalFilePath() != null ? newObject.getLocalFilePath() : "");
        realmObject.setThumbnailPath(newObject.getThumbnailPath() != null ? newObject.getThumbnailPath() : "");
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        return realmObject;
    }

    /**
     * id is left alone because the row was matched on it; the other seven fields are overwritten
     * outright, so zero or null values in newObject replace stored ones instead of being merged.
     */
    static Image update(Realm realm, Image realmObject, Image newObject) {
        realmObject.setIid(newObject.getIid());
        realmObject.setUri(newObject.getUri() != null ? newObject.getUri() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLocalFilePath(newObject.getLocalFilePath() != null ? newObject.getLocalFilePath() : "");
        realmObject.setThumbnailPath(newObject.getThumbnailPath() != null ? newObject.getThumbnailPath() : "");
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object yields a fixed text instead of reading columns from its row.
        if (!isValid()) { return "Invalid object"; }
        // Produces text such as Image = [{id:5},{iid:2},{uri:...},...,{modified:...}] with fields
        // in column order.
        StringBuilder stringBuilder = new StringBuilder("Image = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{iid:");
        stringBuilder.append(getIid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uri:");
        // A null string from the row is appended by StringBuilder as the four letters null.
        stringBuilder.append(getUri());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deleted:");
        stringBuilder.append(getDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{localFilePath:");
        stringBuilder.append(getLocalFilePath());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thumbnailPath:");
        stringBuilder.append(getThumbnailPath());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastSync:");
        stringBuilder.append(getLastSync());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modified:");
        stringBuilder.append(getModified());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash depends on where the row lives, not on its contents, so it stays the same while
        // fields change and agrees with equals for proxies on the same row.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR of its high and low halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means a plain Image with identical values never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;

        ImageRealmProxy aImage = (ImageRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aImage.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aImage.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Matching path, table name and row index mean both proxies point at the same stored row;
        // field values are never compared.
        if (row.getIndex() != aImage.row.getIndex()) return false;

        return true;
    }
}
