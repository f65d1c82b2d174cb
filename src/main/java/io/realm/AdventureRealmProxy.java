/*
 * Maps the Adventure model onto one row of the class_Adventure table. Each scalar getter and
 * setter calls realm.checkIfValid, then reads or writes its column, finding the column index by
 * name in Realm.columnIndices under the key Adventure. Static helpers build the table (initTable),
 * verify an existing one (validateTable), fill an object from a JSONObject or a streaming
 * JsonReader, and move an unmanaged Adventure into a realm. copyOrUpdate looks up the id primary
 * key and sends a match to update and anything else to copy; both pass each image to
 * ImageRealmProxy. Equality and hashing use the realm path, table name and row index, not field
 * values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.Image;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides every Adventure accessor so values live in the inherited row instead of Java fields.
 * An instance can only be used once its inherited realm and row are both set, as copyOrUpdate does
 * by hand for a found row.
 */
public class AdventureRealmProxy extends Adventure {

    @Override
    public int getId() {
        // The column index is looked up by name on every call, first by the table key Adventure
        // and then by the column name.
        realm.checkIfValid();
        // The column holds a 64-bit integer and the cast keeps its low 32 bits; any value stored
        // by setId fits in int, so it comes back unchanged.
        return (int) row.getLong(Realm.columnIndices.get("Adventure").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("id"), value);
    }

    @Override
    public int getChildID() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Adventure").get("childID"));
    }

    @Override
    public void setChildID(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("childID"), value);
    }

    @Override
    public String getTs() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Adventure").get("ts"));
    }

    @Override
    public void setTs(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Adventure").get("ts"), value);
    }

    @Override
    public double getTimestamp() {
        realm.checkIfValid();
        // timestamp is stored in a DOUBLE column, matching the double type checked in
        // validateTable.
        return row.getDouble(Realm.columnIndices.get("Adventure").get("timestamp"));
    }

    @Override
    public void setTimestamp(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Adventure").get("timestamp"), value);
    }

    @Override
    public int getCid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Adventure").get("cid"));
    }

    @Override
    public void setCid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("cid"), value);
    }

    @Override
    public int getUid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Adventure").get("uid"));
    }

    @Override
    public void setUid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("uid"), value);
    }

    @Override
    public int getAid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Adventure").get("aid"));
    }

    @Override
    public void setAid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("aid"), value);
    }

    @Override
    public String getCont() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Adventure").get("cont"));
    }

    @Override
    public void setCont(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Adventure").get("cont"), value);
    }

    @Override
    public double getDeleted() {
        realm.checkIfValid();
        // deleted is a double column, not a boolean, so callers compare it as a number.
        return row.getDouble(Realm.columnIndices.get("Adventure").get("deleted"));
    }

    @Override
    public void setDeleted(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Adventure").get("deleted"), value);
    }

    @Override
    public long getLastSync() {
        realm.checkIfValid();
        // lastSync and modified use INTEGER columns at full 64-bit width, so no cast is needed
        // here.
        return row.getLong(Realm.columnIndices.get("Adventure").get("lastSync"));
    }

    @Override
    public void setLastSync(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("lastSync"), value);
    }

    @Override
    public long getModified() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("Adventure").get("modified"));
    }

    @Override
    public void setModified(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Adventure").get("modified"), value);
    }

    @Override
    public RealmList<Image> getImages() {
        // Builds a new RealmList over the row's LinkView on each call, so two calls give distinct
        // list objects over the same links; adding to either one changes the stored links.
        return new RealmList<Image>(Image.class, row.getLinkList(Realm.columnIndices.get("Adventure").get("images")), realm);
    }

    @Override
    public void setImages(RealmList<Image> value) {
        // The links already present are replaced by each element's row index. Elements must be
        // managed objects that have a row. A null value leaves the list as it is.
        LinkView links = row.getLinkList(Realm.columnIndices.get("Adventure").get("images"));
        if (value == null) {
            return;
        }
        // Clearing first makes the stored links match value exactly, in order and with duplicates,
        // instead of appending to the old ones.
        links.clear();
        for (RealmObject linkedObject : value) {
            // Each link is stored as the row index of the element in the Image table.
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates class_Adventure with its twelve columns only when it is absent; an existing table is
     * returned as is, with no column check, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Adventure")) {
            // With hasTable false, getTable is relied on to supply the empty table that the
            // columns below are added to.
            Table table = transaction.getTable("class_Adventure");
            // The order of these calls fixes the column indices; validateTable reads columns 0 to
            // 11 by position but matches them by name, so reordering here does not break that
            // check.
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.INTEGER, "childID");
            table.addColumn(ColumnType.STRING, "ts");
            table.addColumn(ColumnType.DOUBLE, "timestamp");
            table.addColumn(ColumnType.INTEGER, "cid");
            table.addColumn(ColumnType.INTEGER, "uid");
            table.addColumn(ColumnType.INTEGER, "aid");
            table.addColumn(ColumnType.STRING, "cont");
            table.addColumn(ColumnType.DOUBLE, "deleted");
            table.addColumn(ColumnType.INTEGER, "lastSync");
            table.addColumn(ColumnType.INTEGER, "modified");
            // The Image table must exist before a link column can target it, so it is created
            // first when missing.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "images", transaction.getTable("class_Image"));
            // id becomes the primary key that copyOrUpdate reads back through getPrimaryKey and
            // searches with findFirstLong.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_Adventure");
    }

    /**
     * Does nothing when the table is absent; otherwise throws IllegalStateException at the first
     * mismatch in column count, column name, column type, or a missing class_Image table.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Adventure")) {
            Table table = transaction.getTable("class_Adventure");
            if (table.getColumnCount() != 12) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // The count was checked to be 12 just above, so every index from 0 to 11 names an
            // existing column.
            for (long i = 0; i < 12; i++) {
               columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                // int and long fields both map to INTEGER, so the message names the Java type
                // while the check compares the storage type.
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }

            if (!columnTypes.containsKey("childID")) {
                throw new IllegalStateException("Missing column 'childID'");
            }
            if (columnTypes.get("childID") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'childID'");
            }

            if (!columnTypes.containsKey("ts")) {
                throw new IllegalStateException("Missing column 'ts'");
            }
            if (columnTypes.get("ts") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'ts'");
            }

            if (!columnTypes.containsKey("timestamp")) {
                throw new IllegalStateException("Missing column 'timestamp'");
            }
            if (columnTypes.get("timestamp") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'timestamp'");
            }

            if (!columnTypes.containsKey("cid")) {
                throw new IllegalStateException("Missing column 'cid'");
            }
            if (columnTypes.get("cid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'cid'");
            }

            if (!columnTypes.containsKey("uid")) {
                throw new IllegalStateException("Missing column 'uid'");
            }
            if (columnTypes.get("uid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'uid'");
            }

            if (!columnTypes.containsKey("aid")) {
                throw new IllegalStateException("Missing column 'aid'");
            }
            if (columnTypes.get("aid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'aid'");
            }

            if (!columnTypes.containsKey("cont")) {
                throw new IllegalStateException("Missing column 'cont'");
            }
            if (columnTypes.get("cont") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'cont'");
            }

            if (!columnTypes.containsKey("deleted")) {
                throw new IllegalStateException("Missing column 'deleted'");
            }
            if (columnTypes.get("deleted") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'deleted'");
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

            if (!columnTypes.containsKey("images")) {
                throw new IllegalStateException("Missing column 'images'");
            }
            // Only the column type is checked here, not which table the links point to; the
            // presence of class_Image is checked separately below.
            if (columnTypes.get("images") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'Image' for column 'images'");
            }
            if (!transaction.hasTable("class_Image")) {
                throw new IllegalStateException("Missing table 'class_Image' for column 'images'");
            }
        }
    }

    public static List<String> getFieldNames() {
        // Same twelve names, in the same order, as the columns added in initTable.
        return Arrays.asList("id", "childID", "ts", "timestamp", "cid", "uid", "aid", "cont", "deleted", "lastSync", "modified", "images");
    }

    /**
     * Keys missing from json leave their fields as they were; a present key whose value cannot be
     * read as the needed type makes the JSONObject getter throw JSONException.
     */
    public static void populateUsingJsonObject(Adventure obj, JSONObject json) throws JSONException {
        // True when obj is a plain unmanaged Adventure with no realm; this decides how the image
        // list and each Image child are made.
        final boolean isNull = obj.realm == null;
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("childID")) {
            obj.setChildID(json.getInt("childID"));
        }
        if (json.has("ts")) {
            obj.setTs(json.getString("ts"));
        }
        if (json.has("timestamp")) {
            obj.setTimestamp(json.getDouble("timestamp"));
        }
        if (json.has("cid")) {
            obj.setCid(json.getInt("cid"));
        }
        if (json.has("uid")) {
            obj.setUid(json.getInt("uid"));
        }
        if (json.has("aid")) {
            obj.setAid(json.getInt("aid"));
        }
        if (json.has("cont")) {
            obj.setCont(json.getString("cont"));
        }
        if (json.has("deleted")) {
            obj.setDeleted(json.getDouble("deleted"));
        }
        if (json.has("lastSync")) {
            obj.setLastSync(json.getLong("lastSync"));
        }
        if (json.has("modified")) {
            obj.setModified(json.getLong("modified"));
        }
        if (json.has("images")) {
            // An unmanaged object gets a new empty list, while a managed one keeps its link list,
            // so parsed images are added after any links it already has.
            if (isNull) {
                obj.setImages(new RealmList<Image>());
            }
            JSONArray array = json.getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                Image imagesObj;
                if (isNull) {
                    imagesObj = new Image();
                } else {
                    // In a realm each child is first created as a managed Image row and then
                    // filled, so it can be linked from this row.
                    imagesObj = obj.realm.createObject(Image.class);
                }
                // array.getJSONObject throws JSONException when an element is not a JSON object,
                // leaving the images before it already added.
                ImageRealmProxy.populateUsingJsonObject(imagesObj, array.getJSONObject(i));
                obj.getImages().add(imagesObj);
            }
        }
    }

    /**
     * Consumes exactly one JSON object, through its closing brace, so the reader is left just past
     * it; the images loop depends on this when it calls ImageRealmProxy.populateUsingJsonStream
     * once per array element.
     */
    public static void populateUsingJsonStream(Adventure obj, JsonReader reader) throws IOException {
        final boolean isNull = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A known key whose value is JSON null fails its test and falls through to skipValue,
            // so that field keeps its previous value.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("childID") && reader.peek() != JsonToken.NULL) {
                obj.setChildID(reader.nextInt());
            } else if (name.equals("ts") && reader.peek() != JsonToken.NULL) {
                obj.setTs(reader.nextString());
            } else if (name.equals("timestamp") && reader.peek() != JsonToken.NULL) {
                obj.setTimestamp(reader.nextDouble());
            } else if (name.equals("cid") && reader.peek() != JsonToken.NULL) {
                obj.setCid(reader.nextInt());
            } else if (name.equals("uid") && reader.peek() != JsonToken.NULL) {
                obj.setUid(reader.nextInt());
            } else if (name.equals("aid") && reader.peek() != JsonToken.NULL) {
                obj.setAid(reader.nextInt());
            } else if (name.equals("cont") && reader.peek() != JsonToken.NULL) {
                obj.setCont(reader.nextString());
            } else if (name.equals("deleted") && reader.peek() != JsonToken.NULL) {
                obj.setDeleted(reader.nextDouble());
            } else if (name.equals("lastSync") && reader.peek() != JsonToken.NULL) {
                obj.setLastSync(reader.nextLong());
            } else if (name.equals("modified") && reader.peek() != JsonToken.NULL) {
                obj.setModified(reader.nextLong());
            } else if (name.equals("images") && reader.peek() != JsonToken.NULL) {
                // Each element is read as a nested object by the Image reader, which leaves the
                // reader at the next element or at the array end.
                reader.beginArray();
                if (isNull) {
                    obj.setImages(new RealmList<Image>());
                }
                while (reader.hasNext()) {
                    Image item = null;
                    if (isNull) {
                        item = new Image();
                    } else {
                        item = obj.realm.createObject(Image.class);
                    }
                    ImageRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getImages().add(item);
                }
                reader.endArray();
            } else {
                        // Unknown keys, and known keys with null values, are skipped as whole
                        // values so the reader stays in step with the object.
                        reader.skipValue();
                    }
        }
        reader.endObject();
    }

    /**
     * Example: with update true and id 7 stored at row 3, a proxy is bound to row 3 and update
     * overwrites it; with id 7 absent, findFirstLong gives -1, canUpdate turns false and copy
     * makes a new row. With update false, no lookup is done.
     */
    public static Adventure copyOrUpdate(Realm realm, Adventure object, boolean update) {
        Adventure realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Adventure.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists
            if (rowIndex != -1L) {
                // realm and row must both be set before update calls any accessor on this proxy.
                realmObject = new AdventureRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object);
        } else {
            // The update flag is passed on so the images are also sent to copyOrUpdate with the
            // same setting.
            return copy(realm, object, update);
        }
    }

    /**
     * Writes every field of newObject into a new row; a null ts or cont is stored as an empty
     * string, so it reads back as "" rather than null.
     */
    public static Adventure copy(Realm realm, Adventure newObject, boolean update) {
        // createObject returns a managed Adventure whose id is then set from newObject, the
        // primary key column.
        Adventure realmObject = realm.createObject(Adventure.class);
        realmObject.setId(newObject.getId());
        realmObject.setChildID(newObject.getChildID());
        realmObject.setTs(newObject.getTs() != null ? newObject.getTs() : "");
        realmObject.setTimestamp(newObject.getTimestamp());
        realmObject.setCid(newObject.getCid());
        realmObject.setUid(newObject.getUid());
        realmObject.setAid(newObject.getAid());
        realmObject.setCont(newObject.getCont() != null ? newObject.getCont() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        RealmList<Image> imagesList = newObject.getImages();
        // A null images list adds no links; otherwise each image is passed to
        // ImageRealmProxy.copyOrUpdate with the same update flag and the object it returns is
        // linked, in list order.
        if (imagesList != null) {
            RealmList<Image> imagesRealmList = realmObject.getImages();
            for (int i = 0; i < imagesList.size(); i++) {
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), update));
            }
        }
        return realmObject;
    }

    /**
     * Overwrites every field except id, which already matches because the row was found by it.
     * Null ts or cont become empty strings, as in copy.
     */
    static Adventure update(Realm realm, Adventure realmObject, Adventure newObject) {
        realmObject.setChildID(newObject.getChildID());
        realmObject.setTs(newObject.getTs() != null ? newObject.getTs() : "");
        realmObject.setTimestamp(newObject.getTimestamp());
        realmObject.setCid(newObject.getCid());
        realmObject.setUid(newObject.getUid());
        realmObject.setAid(newObject.getAid());
        realmObject.setCont(newObject.getCont() != null ? newObject.getCont() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        RealmList<Image> imagesList = newObject.getImages();
        RealmList<Image> imagesRealmList = realmObject.getImages();
        // Links are cleared before the null check, so a null images list in newObject leaves the
        // row with no images, unlike copy, which adds none to a new row.
        imagesRealmList.clear();
        if (imagesList != null) {
            for (int i = 0; i < imagesList.size(); i++) {
                // Images are always passed with update true here, whatever flag the caller gave
                // copyOrUpdate.
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), true));
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object gets this fixed text without any column being read.
        if (!isValid()) {
            return "Invalid object";
        }
        // Example of the result: Adventure =
        // [{id:7},{childID:2},...,{images:RealmList<Image>[3]}].
        StringBuilder stringBuilder = new StringBuilder("Adventure = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{childID:");
        stringBuilder.append(getChildID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ts:");
        stringBuilder.append(getTs());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timestamp:");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cid:");
        stringBuilder.append(getCid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uid:");
        stringBuilder.append(getUid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{aid:");
        stringBuilder.append(getAid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cont:");
        stringBuilder.append(getCont());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deleted:");
        stringBuilder.append(getDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastSync:");
        stringBuilder.append(getLastSync());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modified:");
        stringBuilder.append(getModified());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{images:");
        // Only the number of linked images is printed, not their contents.
        stringBuilder.append("RealmList<Image>[").append(getImages().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal proxies give equal hash
        // codes.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR of the upper and lower 32 bits folds the whole long row index into the int result,
        // as Long.hashCode does.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a proxy never equals a plain Adventure, even one with the same
        // field values.
        if (o == null || getClass() != o.getClass()) return false;

        AdventureRealmProxy aAdventure = (AdventureRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aAdventure.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAdventure.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two separate proxy instances over the same row of the same table in the same realm path
        // are equal.
        if (row.getIndex() != aAdventure.row.getIndex()) return false;

        return true;
    }

}
