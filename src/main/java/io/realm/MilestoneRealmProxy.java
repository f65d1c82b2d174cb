/*
 * Binds a Milestone to one row of the Realm table "class_Milestone" so that each getter and setter
 * reads or writes a column of that row. Each accessor finds its column index through
 * Realm.columnIndices by the key "Milestone" and the field name. The static helpers create and
 * check the table, fill a Milestone from JSON (a parsed object or a stream), and copy a plain
 * Milestone into a Realm or update the row that already has its id. Image children are always
 * handed to ImageRealmProxy, so the Image table and proxy must match the link column declared
 * here. Accessors use the inherited realm and row fields, so both must be set before any getter or
 * setter runs, as copyOrUpdate does.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;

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
 * Returned wherever a Milestone is expected. The realm and row fields come from the superclass
 * chain and are not declared here. Every scalar accessor calls realm.checkIfValid() before it
 * touches the row.
 */
public class MilestoneRealmProxy extends Milestone {
    @Override
    public int getId() {
        realm.checkIfValid();
        // Integer columns are stored as long. Values written through setId are ints, so narrowing
        // them back with the cast loses nothing.
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        // The column index is looked up by table key and field name on every call, not cached in
        // this class.
        row.setLong(Realm.columnIndices.get("Milestone").get("id"), value);
    }

    @Override
    public int getChildID() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("childID"));
    }

    @Override
    public void setChildID(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("childID"), value);
    }

    @Override
    public int getUid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("uid"));
    }

    @Override
    public void setUid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("uid"), value);
    }

    @Override
    public int getMid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("mid"));
    }

    @Override
    public void setMid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("mid"), value);
    }

    @Override
    public int getKind() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("kind"));
    }

    @Override
    public void setKind(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("kind"), value);
    }

    @Override
    public double getTs() {
        realm.checkIfValid();
        // ts is kept in a DOUBLE column, matching the type initTable gives it and validateTable
        // expects.
        return row.getDouble(Realm.columnIndices.get("Milestone").get("ts"));
    }

    @Override
    public void setTs(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Milestone").get("ts"), value);
    }

    @Override
    public int getCid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("Milestone").get("cid"));
    }

    @Override
    public void setCid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("cid"), value);
    }

    @Override
    public String getCont() {
        realm.checkIfValid();
        // cont is the only STRING column. copy and update write "" in place of null, so rows
        // filled through them never hold null here.
        return row.getString(Realm.columnIndices.get("Milestone").get("cont"));
    }

    @Override
    public void setCont(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("Milestone").get("cont"), value);
    }

    @Override
    public double getDeleted() {
        realm.checkIfValid();
        // deleted is a double, like ts, rather than a flag.
        return row.getDouble(Realm.columnIndices.get("Milestone").get("deleted"));
    }

    @Override
    public void setDeleted(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("Milestone").get("deleted"), value);
    }

    @Override
    public long getLastSync() {
        realm.checkIfValid();
        // lastSync and modified are full long columns, so no cast is applied, unlike the int
        // fields.
        return row.getLong(Realm.columnIndices.get("Milestone").get("lastSync"));
    }

    @Override
    public void setLastSync(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("lastSync"), value);
    }

    @Override
    public long getModified() {
        realm.checkIfValid();
        return row.getLong(Realm.columnIndices.get("Milestone").get("modified"));
    }

    @Override
    public void setModified(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Milestone").get("modified"), value);
    }

    @Override
    public RealmList<Image> getImages() {
        // Builds a new RealmList over the row's link list on every call. copy and update add to
        // the returned list to write links into this row.
        return new RealmList<Image>(Image.class, row.getLinkList(Realm.columnIndices.get("Milestone").get("images")), realm);
    }

    @Override
    public void setImages(RealmList<Image> value) {
        // A null value returns without changing any links. Otherwise the link list is replaced by
        // each element's row index, so every element must already be a managed object with a row.
        LinkView links = row.getLinkList(Realm.columnIndices.get("Milestone").get("images"));
        if (value == null) {
            return;
        }
        // Clearing first makes the call replace the links instead of adding to them; the loop then
        // rebuilds them in the order of value.
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates the table and its columns only when it is absent. The column order set here fixes
     * indices 0 to 11 and matches getFieldNames and the count of 12 in validateTable, so adding a
     * field means changing all three.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Milestone")) {
            Table table = transaction.getTable("class_Milestone");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.INTEGER, "childID");
            table.addColumn(ColumnType.INTEGER, "uid");
            table.addColumn(ColumnType.INTEGER, "mid");
            table.addColumn(ColumnType.INTEGER, "kind");
            table.addColumn(ColumnType.DOUBLE, "ts");
            table.addColumn(ColumnType.INTEGER, "cid");
            table.addColumn(ColumnType.STRING, "cont");
            table.addColumn(ColumnType.DOUBLE, "deleted");
            table.addColumn(ColumnType.INTEGER, "lastSync");
            table.addColumn(ColumnType.INTEGER, "modified");
            // The link column needs its target table to exist, so the Image table is created first
            // when missing.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "images", transaction.getTable("class_Image"));
            // id becomes the primary key, which copyOrUpdate looks up through
            // table.getPrimaryKey().
            table.setPrimaryKey("id");
            return table;
        }
        // An existing table is returned as it is; validateTable is where its columns are checked.
        return transaction.getTable("class_Milestone");
    }

    /**
     * Returns silently when the table does not exist. Otherwise it requires exactly 12 columns,
     * then checks each expected name and type through a name-to-type map, so column order is not
     * checked. For example, 12 columns with "cont" renamed fail with "Missing column 'cont'".
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_Milestone")) {
            Table table = transaction.getTable("class_Milestone");
            if (table.getColumnCount() != 12) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // The fixed bound of 12 is safe only because the count check above has already passed.
            for (long i = 0; i < 12; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            // Both int and long fields map to INTEGER; the message names the Java type of the
            // field, not the stored type.
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
            }

            if (!columnTypes.containsKey("childID")) {
                throw new IllegalStateException("Missing column 'childID'");
            }
            if (columnTypes.get("childID") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'childID'");
            }

            if (!columnTypes.containsKey("uid")) {
                throw new IllegalStateException("Missing column 'uid'");
            }
            if (columnTypes.get("uid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'uid'");
            }

            if (!columnTypes.containsKey("mid")) {
                throw new IllegalStateException("Missing column 'mid'");
            }
            if (columnTypes.get("mid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'mid'");
            }

            if (!columnTypes.containsKey("kind")) {
                throw new IllegalStateException("Missing column 'kind'");
            }
            if (columnTypes.get("kind") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'kind'");
            }

            if (!columnTypes.containsKey("ts")) {
                throw new IllegalStateException("Missing column 'ts'");
            }
            if (columnTypes.get("ts") != ColumnType.DOUBLE) {
                throw new IllegalStateException("Invalid type 'double' for column 'ts'");
            }

            if (!columnTypes.containsKey("cid")) {
                throw new IllegalStateException("Missing column 'cid'");
            }
            if (columnTypes.get("cid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'cid'");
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
            if (columnTypes.get("images") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'Image' for column 'images'");
            }
            // The link target is checked only after the images column itself has passed its
            // checks.
            if (!transaction.hasTable("class_Image")) {
                throw new IllegalStateException("Missing table 'class_Image' for column 'images'");
            }
        }
    }

    /**
     * Same order as the columns added in initTable.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("id", "childID", "uid", "mid", "kind", "ts", "cid", "cont", "deleted", "lastSync", "modified", "images");
    }

    /**
     * Sets only the keys present in json, so absent keys keep the object's current values. An
     * object with a null realm is treated as unmanaged, and images are built as plain objects;
     * otherwise each image becomes a new row in the same Realm.
     */
    public static void populateUsingJsonObject(Milestone obj, JSONObject json) throws JSONException {
        boolean isNewUnmanagedObject = obj.realm == null;
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("childID")) {
            obj.setChildID(json.getInt("childID"));
        }
        if (json.has("uid")) {
            obj.setUid(json.getInt("uid"));
        }
        if (json.has("mid")) {
            obj.setMid(json.getInt("mid"));
        }
        if (json.has("kind")) {
            obj.setKind(json.getInt("kind"));
        }
        if (json.has("ts")) {
            obj.setTs(json.getDouble("ts"));
        }
        if (json.has("cid")) {
            obj.setCid(json.getInt("cid"));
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
            // An unmanaged object gets a fresh empty list so the getImages().add calls below have
            // a list to add to. A managed object keeps its existing links, and the new images are
            // added after them; nothing here clears them.
            if (isNewUnmanagedObject) {
                obj.setImages(new RealmList<Image>());
            }
            JSONArray array = json.getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                Image tmpObj;
                if (isNewUnmanagedObject) {
                    tmpObj = new Image();
                } else {
                    // Creating the image in the Realm first gives it a row, which the link list
                    // needs when the image is added.
                    tmpObj = obj.realm.createObject(Image.class);
                }
                // Each array element must be a JSON object; getJSONObject throws JSONException
                // otherwise.
                ImageRealmProxy.populateUsingJsonObject(tmpObj, array.getJSONObject(i));
                obj.getImages().add(tmpObj);
            }
        }
    }

    /**
     * Streaming form of populateUsingJsonObject. The reader must be positioned at the start of an
     * object, and this call consumes it up to and including endObject. Unknown names and JSON null
     * values go to skipValue, so they leave the field unchanged.
     */
    public static void populateUsingJsonStream(Milestone obj, JsonReader reader) throws IOException {
        boolean isNewUnmanagedObject = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The null check sits in the same condition as the name, so a null "id" falls through
            // every branch to skipValue.
            if (name.equals("id") && reader.peek() !=  JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("childID") && reader.peek() !=  JsonToken.NULL) {
                obj.setChildID(reader.nextInt());
            } else if (name.equals("uid") && reader.peek() !=  JsonToken.NULL) {
                obj.setUid(reader.nextInt());
            } else if (name.equals("mid") && reader.peek() !=  JsonToken.NULL) {
                obj.setMid(reader.nextInt());
            } else if (name.equals("kind") && reader.peek() !=  JsonToken.NULL) {
                obj.setKind(reader.nextInt());
            } else if (name.equals("ts") && reader.peek() !=  JsonToken.NULL) {
                obj.setTs(reader.nextDouble());
            } else if (name.equals("cid") && reader.peek() !=  JsonToken.NULL) {
                obj.setCid(reader.nextInt());
            } else if (name.equals("cont") && reader.peek() !=  JsonToken.NULL) {
                obj.setCont(reader.nextString());
            } else if (name.equals("deleted") && reader.peek() !=  JsonToken.NULL) {
                obj.setDeleted(reader.nextDouble());
            } else if (name.equals("lastSync") && reader.peek() !=  JsonToken.NULL) {
                obj.setLastSync(reader.nextLong());
            } else if (name.equals("modified") && reader.peek() !=  JsonToken.NULL) {
                obj.setModified(reader.nextLong());
            } else if (name.equals("images") && reader.peek() !=  JsonToken.NULL) {
                // The array is opened before the list is set up; each element is then read as a
                // whole object by ImageRealmProxy.populateUsingJsonStream.
                reader.beginArray();
                if (isNewUnmanagedObject) {
                    obj.setImages(new RealmList<Image>());
                }
                while (reader.hasNext()) {
                    Image tmpObj;
                    if (isNewUnmanagedObject) {
                        tmpObj = new Image();
                    } else {
                        tmpObj = obj.realm.createObject(Image.class);
                    }
                    ImageRealmProxy.populateUsingJsonStream(tmpObj, reader);
                    obj.getImages().add(tmpObj);
                }
                // Closing the array leaves the reader at the next name in the Milestone object.
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * With update true it searches the primary-key column for object.getId(). A match binds a
     * proxy to that row and overwrites it; no match, or update false, creates a new row through
     * copy. Example: update true and id 7 with no row gives copy(realm, object, true), which
     * passes true on to the images.
     */
    public static Milestone copyOrUpdate(Realm realm, Milestone object, boolean update) {
        Milestone realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Milestone.class);
            long pkColumnIndex = table.getPrimaryKey();
            // findFirstLong returns -1 when no row has this id.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists
            if (rowIndex != -1L) {
                // realm and row are set before update runs, because every accessor it calls reads
                // them.
                realmObject = new MilestoneRealmProxy();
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
     * createObject adds a new row, then each field is copied, id included. Images are copied one
     * by one through ImageRealmProxy.copyOrUpdate with the same update flag, so with update true
     * an image whose key already exists is updated rather than added twice.
     */
    public static Milestone copy(Realm realm, Milestone newObject, boolean update) {
        Milestone realmObject = realm.createObject(Milestone.class);
        realmObject.setId(newObject.getId());
        realmObject.setChildID(newObject.getChildID());
        realmObject.setUid(newObject.getUid());
        realmObject.setMid(newObject.getMid());
        realmObject.setKind(newObject.getKind());
        realmObject.setTs(newObject.getTs());
        realmObject.setCid(newObject.getCid());
        // A null cont is stored as "", so reading it back gives "" and not null.
        realmObject.setCont(newObject.getCont() != null ? newObject.getCont() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        // A null image list leaves the new row with no image links.
        RealmList<Image> imagesList = newObject.getImages();
        if (imagesList != null) {
            RealmList<Image> imagesRealmList = realmObject.getImages();
            for (int i = 0; i < imagesList.size(); i++) {
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), update));
            }
        }
        return realmObject;
    }

    /**
     * id is not written because the row was found by that id. The image links are cleared and then
     * rebuilt, so the result matches newObject's list; a null list leaves the row with no images.
     * Images always go through copyOrUpdate with true.
     */
    static Milestone update(Realm realm, Milestone realmObject, Milestone newObject) {
        realmObject.setChildID(newObject.getChildID());
        realmObject.setUid(newObject.getUid());
        realmObject.setMid(newObject.getMid());
        realmObject.setKind(newObject.getKind());
        realmObject.setTs(newObject.getTs());
        realmObject.setCid(newObject.getCid());
        realmObject.setCont(newObject.getCont() != null ? newObject.getCont() : "");
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        RealmList<Image> imagesList = newObject.getImages();
        RealmList<Image> imagesRealmList = realmObject.getImages();
        // Clearing before the null check means a null list on newObject removes every existing
        // link.
        imagesRealmList.clear();
        if (imagesList != null) {
            for (int i = 0; i < imagesList.size(); i++) {
                imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), true));
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // Checking isValid first keeps an invalid object from reaching the accessors, which call
        // realm.checkIfValid.
        if (!isValid()) { return "Invalid object"; }
        // Images are shown only by their count, not by their contents.
        return "Milestone = [" +
                "{id:" + getId() +
                "},{childID:" + getChildID() +
                "},{uid:" + getUid() +
                "},{mid:" + getMid() +
                "},{kind:" + getKind() +
                "},{ts:" + getTs() +
                "},{cid:" + getCid() +
                "},{cont:" + getCont() +
                "},{deleted:" + getDeleted() +
                "},{lastSync:" + getLastSync() +
                "},{modified:" + getModified() +
                "},{images:RealmList<Image>[" + getImages().size() + "]}]";
    }

    /**
     * Derived only from the Realm path, table name and row index, the same three values equals
     * compares, so equal proxies hash alike. For rowIndex 5 the fold rowIndex ^ (rowIndex >>> 32)
     * gives 5.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality means only another MilestoneRealmProxy can be equal, never a plain
        // Milestone.
        if (o == null || getClass() != o.getClass()) return false;
        MilestoneRealmProxy aMilestone = (MilestoneRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aMilestone.realm.getPath();
        // Paths are compared so that two nulls count as equal, and one null against one non-null
        // does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMilestone.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Proxies for the same path, table and row index are equal whatever their field values
        // are.
        if (row.getIndex() != aMilestone.row.getIndex()) return false;

        return true;
    }

}
