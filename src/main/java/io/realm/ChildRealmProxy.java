/*
 * Maps a Child onto one row of the "class_Child" table and reads and writes each field directly in
 * that row, looking up its column index by name under "Child" in Realm.columnIndices. Static
 * helpers create or check that table's twelve-column schema, fill a Child from a JSONObject or a
 * streamed JsonReader, and copy a detached Child into a realm or overwrite the row that already
 * has its id. Linked Image entries are always handed to ImageRealmProxy, which must provide the
 * same helpers. Equality and hashing use the realm path, the table name and the row index, not the
 * field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Child;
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
 * Holds no field values of its own. Every accessor goes through the inherited realm and row, so a
 * proxy is usable only once both are set, as copyOrUpdate does for an existing row.
 */
public class ChildRealmProxy extends Child {

    @Override
    public int getId() {
        // Each scalar accessor checks the realm's validity before it touches the row.
        realm.checkIfValid();
        // Integer columns hold longs, so the cast keeps only the low 32 bits of a stored value
        // outside the int range. The setter widens the int back to a long.
        return (int) row.getLong(Realm.columnIndices.get("Child").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("id"), value);
    }

    @Override
    public int getCid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Child").get("cid"));
    }

    @Override
    public void setCid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("cid"), value);
    }

    @Override
    public double getBirth() {
        realm.checkIfValid();
        // birth is stored in a DOUBLE column, matching the DOUBLE type that initTable creates and
        // validateTable requires.
        return row.getDouble(Realm.columnIndices.get("Child").get("birth"));
    }

    @Override
    public void setBirth(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Child").get("birth"), value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Child").get("name"));
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Child").get("name"), value);
    }

    @Override
    public int getWeight() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Child").get("weight"));
    }

    @Override
    public void setWeight(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("weight"), value);
    }

    @Override
    public int getHeight() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Child").get("height"));
    }

    @Override
    public void setHeight(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("height"), value);
    }

    @Override
    public String getKind() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("Child").get("kind"));
    }

    @Override
    public void setKind(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Child").get("kind"), value);
    }

    @Override
    public int getPid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Child").get("pid"));
    }

    @Override
    public void setPid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("pid"), value);
    }

    @Override
    public double getDeleted() {
        realm.checkIfValid();
        // deleted is a double value in a DOUBLE column, not a boolean flag.
        return row.getDouble(Realm.columnIndices.get("Child").get("deleted"));
    }

    @Override
    public void setDeleted(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Child").get("deleted"), value);
    }

    @Override
    public RealmList<Image> getImages() {
        // This getter does not check validity. It builds a new RealmList over the row's link list
        // on each call, so adding to or clearing the returned list changes this row's links
        // directly.
        return new RealmList<Image>(com.solnodor.Network.Model.Image.class, row.getLinkList(Realm.columnIndices.get("Child").get("images")), realm);
    }

    @Override
    public void setImages(RealmList<com.solnodor.Network.Model.Image> value) {
        // This row's links are replaced by each given object's row index, so the objects must
        // already be rows in a realm. A null list leaves the links as they are.
        LinkView links = row.getLinkList(Realm.columnIndices.get("Child").get("images"));
        if (value == null) {
            return;
        }
        // Clearing before re-adding makes the links exactly match the given list. An empty list
        // removes every link, and an object that appears twice is linked twice.
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public long getLastSync() {
        realm.checkIfValid();
        // The long is stored unchanged in an INTEGER column, so no cast is needed here, unlike the
        // int fields.
        return row.getLong(Realm.columnIndices.get("Child").get("lastSync"));
    }

    @Override
    public void setLastSync(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("lastSync"), value);
    }

    @Override
    public long getModified() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("Child").get("modified"));
    }

    @Override
    public void setModified(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Child").get("modified"), value);
    }

    /**
     * Builds the table only when it is absent and returns an existing table unchanged, without
     * checking its columns. The column order set here matches getFieldNames.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Child")) {
            Table table = transaction.getTable("class_Child");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.INTEGER, "cid");
            table.addColumn(ColumnType.DOUBLE, "birth");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.INTEGER, "weight");
            table.addColumn(ColumnType.INTEGER, "height");
            table.addColumn(ColumnType.STRING, "kind");
            table.addColumn(ColumnType.INTEGER, "pid");
            table.addColumn(ColumnType.DOUBLE, "deleted");
            // The images link column needs its target table, so the Image table is created first
            // when it is missing.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "images", transaction.getTable("class_Image"));
            table.addColumn(ColumnType.INTEGER, "lastSync");
            table.addColumn(ColumnType.INTEGER, "modified");
            // id becomes the primary key. copyOrUpdate finds existing rows through this key.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_Child");
    }

    /**
     * Does nothing when the table is absent. Otherwise it throws IllegalStateException on the
     * first column that is missing or has the wrong storage type.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Child")) {
            Table table = transaction.getTable("class_Child");
            // The exact count of 12 is checked first, so the loop below can read columns 0 to 11
            // without going out of range.
            if (table.getColumnCount() != 12) {
                throw new IllegalStateException("Column count does not match");
            }
            // Columns are keyed by name, so their order in the stored table does not matter for
            // the checks below.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 12; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }
            if (!columnTypes.containsKey("cid")) {
                throw new IllegalStateException("Missing column 'cid'");
            }
            if (columnTypes.get("cid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'cid'");
            }
            if (!columnTypes.containsKey("birth")) {
                throw new IllegalStateException("Missing column 'birth'");
            }
            if (columnTypes.get("birth") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'birth'");
            }
            if (!columnTypes.containsKey("name")) {
                throw new IllegalStateException("Missing column 'name'");
            }
            if (columnTypes.get("name") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'name'");
            }
            if (!columnTypes.containsKey("weight")) {
                throw new IllegalStateException("Missing column 'weight'");
            }
            // Both int and long fields use INTEGER storage, so these checks cannot tell an int
            // column from a long column.
            if (columnTypes.get("weight") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'weight'");
            }
            if (!columnTypes.containsKey("height")) {
                throw new IllegalStateException("Missing column 'height'");
            }
            if (columnTypes.get("height") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'height'");
            }
            if (!columnTypes.containsKey("kind")) {
                throw new IllegalStateException("Missing column 'kind'");
            }
            if (columnTypes.get("kind") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'kind'");
            }
            if (!columnTypes.containsKey("pid")) {
                throw new IllegalStateException("Missing column 'pid'");
            }
            if (columnTypes.get("pid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'pid'");
            }
            if (!columnTypes.containsKey("deleted")) {
                throw new IllegalStateException("Missing column 'deleted'");
            }
            if (columnTypes.get("deleted") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'deleted'");
            }
            if (!columnTypes.containsKey("images")) {
                throw new IllegalStateException("Missing column 'images'");
            }
            if (columnTypes.get("images") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'Image' for column 'images'");
            }
            // Only the existence of the Image table is checked here, not which table the images
            // link column targets.
            if (!transaction.hasTable("class_Image")) {
                throw new IllegalStateException("Missing table 'class_Image' for column 'images'");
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

    public static List<String> getFieldNames() {
        // The names and their order match the columns that initTable adds.
        return Arrays.asList("id", "cid", "birth", "name", "weight", "height", "kind", "pid", "deleted", "images", "lastSync", "modified");
    }

    public static void populateUsingJsonObject(Child obj, JSONObject json) throws JSONException {
        // A Child with no realm is detached. Its images are then built as plain objects rather
        // than as rows created in a realm.
        final boolean isTransient = obj.realm == null;
        // Only keys present in the JSON are applied, so missing keys leave the current values in
        // place. For example, {"id":3,"name":"a"} sets just id and name.
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("cid")) {
            obj.setCid(json.getInt("cid"));
        }
        if (json.has("birth")) {
            obj.setBirth(json.getDouble("birth"));
        }
        if (json.has("name")) {
            obj.setName(json.getString("name"));
        }
        if (json.has("weight")) {
            obj.setWeight(json.getInt("weight"));
        }
        if (json.has("height")) {
            obj.setHeight(json.getInt("height"));
        }
        if (json.has("kind")) {
            obj.setKind(json.getString("kind"));
        }
        if (json.has("pid")) {
            obj.setPid(json.getInt("pid"));
        }
        if (json.has("deleted")) {
            obj.setDeleted(json.getDouble("deleted"));
        }
        if (json.has("images")) {
            // A detached Child starts with a new empty list. A managed Child keeps its existing
            // links, and each array element is appended after them.
            if (isTransient) {
                obj.setImages(new RealmList<Image>());
            }
            JSONArray array = json.getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                Image item;
                if (isTransient) {
                    item = new Image();
                } else {
                    // Each element becomes a new Image row in the same realm, which
                    // ImageRealmProxy then fills from that element's JSON object.
                    item = obj.realm.createObject(Image.class);
                }
                ImageRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getImages().add(item);
            }
        }
        if (json.has("lastSync")) {
            obj.setLastSync(json.getLong("lastSync"));
        }
        if (json.has("modified")) {
            obj.setModified(json.getLong("modified"));
        }
    }

    public static void populateUsingJsonStream(Child obj, JsonReader reader)
        throws IOException {
        // The reader must be positioned at the start of a JSON object, and this method consumes
        // that object through its closing brace.
        final boolean isTransient = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A key is applied only when its value is not JSON null. A null value or an unknown
            // key falls through to skipValue, so the field keeps its current value. If a key
            // appears twice, the later value wins.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("cid") && reader.peek() != JsonToken.NULL) {
                obj.setCid(reader.nextInt());
            } else if (name.equals("birth") && reader.peek() != JsonToken.NULL) {
                obj.setBirth(reader.nextDouble());
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName(reader.nextString());
            } else if (name.equals("weight") && reader.peek() != JsonToken.NULL) {
                obj.setWeight(reader.nextInt());
            } else if (name.equals("height") && reader.peek() != JsonToken.NULL) {
                obj.setHeight(reader.nextInt());
            } else if (name.equals("kind") && reader.peek() != JsonToken.NULL) {
                obj.setKind(reader.nextString());
            } else if (name.equals("pid") && reader.peek() != JsonToken.NULL) {
                obj.setPid(reader.nextInt());
            } else if (name.equals("deleted") && reader.peek() != JsonToken.NULL) {
                obj.setDeleted(reader.nextDouble());
            } else if (name.equals("images") && reader.peek() != JsonToken.NULL) {
                // Each array element is read in turn by ImageRealmProxy, which must consume one
                // whole object so that hasNext sees the next element or the end of the array.
                reader.beginArray();
                if (isTransient) {
                    obj.setImages(new RealmList<Image>());
                }
                while (reader.hasNext()) {
                    Image item;
                    if (isTransient) {
                        item = new Image();
                    } else {
                        item = obj.realm.createObject(Image.class);
                    }
                    ImageRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getImages().add(item);
                }
                reader.endArray();
            } else if (name.equals("lastSync") && reader.peek() != JsonToken.NULL) {
                obj.setLastSync(reader.nextLong());
            } else if (name.equals("modified") && reader.peek() != JsonToken.NULL) {
                obj.setModified(reader.nextLong());
            } else {
                // Skipping the value keeps the reader aligned on the next name. Without it, the
                // next nextName call would land on an unread value.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * With update true, the method looks for a row whose primary key equals object.getId(). For
     * example, if id 7 is at row 3, that row is wrapped in a new proxy and overwritten. If id 7 is
     * absent, or update is false, copy adds a new row instead.
     */
    public static Child copyOrUpdate(Realm realm, Child object, boolean update) {
        Child realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Child.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The int id is widened to a long for the search. A result of -1 means no row matched.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists yet
            if (rowIndex != -1L) {
                realmObject = new ChildRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
            } else {
                // The update flag passed to copy stays unchanged, so linked images still use
                // copyOrUpdate with update true even when this Child is new.
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object);
        } else {
            return copy(realm, object, update);
        }
    }

    public static Child copy(Realm realm, Child newObject, boolean update) {
        // A new row is created first and then every field is written into it, including id, which
        // update never rewrites.
        Child realmObject = realm.createObject(Child.class);
        realmObject.setId(newObject.getId());
        realmObject.setCid(newObject.getCid());
        realmObject.setBirth(newObject.getBirth());
        // A null name is stored as an empty string, so reading it back returns "" rather than
        // null. The same holds for kind.
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setWeight(newObject.getWeight());
        realmObject.setHeight(newObject.getHeight());
        realmObject.setKind(newObject.getKind() != null ? newObject.getKind() : "");
        realmObject.setPid(newObject.getPid());
        realmObject.setDeleted(newObject.getDeleted());
        RealmList<Image> imagesList = newObject.getImages();
        // A null images list leaves the new row's link list empty. Each entry is copied or matched
        // by ImageRealmProxy with the same update flag.
        if (imagesList != null) {
            RealmList<Image> imagesRealmList = realmObject.getImages();
            for (int i = 0; i < imagesList.size(); i++) {
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), update));
            }
        }
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        return realmObject;
    }

    /**
     * The row was found by its id, so every field except id is overwritten.
     */
    static Child update(Realm realm, Child realmObject, Child newObject) {
        realmObject.setCid(newObject.getCid());
        realmObject.setBirth(newObject.getBirth());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setWeight(newObject.getWeight());
        realmObject.setHeight(newObject.getHeight());
        realmObject.setKind(newObject.getKind() != null ? newObject.getKind() : "");
        realmObject.setPid(newObject.getPid());
        realmObject.setDeleted(newObject.getDeleted());
        RealmList<Image> imagesList = newObject.getImages();
        RealmList<Image> imagesRealmList = realmObject.getImages();
        // The links are cleared even when the new list is null, so a null list removes all images
        // here, unlike setImages, which would keep them.
        imagesRealmList.clear();
        if (imagesList != null) {
            for (int i = 0; i < imagesList.size(); i++) {
                // Linked images always use update true here, so an image with an existing key
                // updates that row rather than adding a second one.
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), true));
            }
        }
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        return realmObject;
    }

    @Override
    public String toString() {
        // On an invalid object this returns early, before the getters below can hit the realm
        // validity check.
        if (!isValid()) {
            return "Invalid object";
        }
        return "Child = [" +
            "{id:" + getId() + "}," +
            "{cid:" + getCid() + "}," +
            "{birth:" + getBirth() + "}," +
            "{name:" + getName() + "}," +
            "{weight:" + getWeight() + "}," +
            "{height:" + getHeight() + "}," +
            "{kind:" + getKind() + "}," +
            "{pid:" + getPid() + "}," +
            "{deleted:" + getDeleted() + "}," +
            "{images:" + "RealmList<Image>[" + getImages().size() + "]" + "}," +
            "{lastSync:" + getLastSync() + "}," +
            "{modified:" + getModified() + "}" +
        "]";
    }

    @Override
    public int hashCode() {
        // The hash depends only on where the row lives, so changing a field does not change it.
        // That keeps it consistent with equals.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folding the high 32 bits into the low 32 keeps both halves of the long index in the
        // hash. For an index of 5 this is 5 ^ 0 = 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a plain detached Child never equals a proxy, even with
        // identical values.
        if (o == null || getClass() != o.getClass()) return false;

        ChildRealmProxy aChild = (ChildRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aChild.realm.getPath();
        // Paths are compared null-safely: two null paths count as equal, and one null path does
        // not match a non-null one.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aChild.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two separately built proxies over the same row of the same table and realm are equal,
        // such as the one copyOrUpdate creates for an existing id.
        if (row.getIndex() != aChild.row.getIndex()) return false;

        return true;
    }

}
