/*
 * Binds the AdventureGroup model to rows of the class_AdventureGroup table. Each scalar accessor
 * checks that the realm is valid, looks up the column index by name in Realm.columnIndices, and
 * reads or writes the bound row. The static methods create and check the table schema, fill an
 * object from JSON, and either copy a standalone object into a realm or update the stored row that
 * has the same id. The inherited realm and row fields must be set before any accessor runs, as
 * copyOrUpdate does right after construction. Child and Adventure data go through their own
 * proxies at each step.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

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

public class AdventureGroupRealmProxy extends com.solnodor.Network.Model.AdventureGroup {

    /**
     * The column index is looked up by name on every call. The stored long is cast down to int,
     * which keeps only its low 32 bits.
     */
    @Override
    public int getId() {
        realm.checkIfValid();
        return (int)row.getLong(Realm.columnIndices.get("AdventureGroup").get("id"));
    }

    /**
     * Stores the int as a long in the id column, which initTable marks as the primary key and
     * copyOrUpdate searches.
     */
    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("AdventureGroup").get("id"), value);
    }

    @Override
    public String getTs() {
        realm.checkIfValid();
        return row.getString(Realm.columnIndices.get("AdventureGroup").get("ts"));
    }

    @Override
    public void setTs(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("AdventureGroup").get("ts"), value);
    }

    /**
     * timestamp is a separate double column beside the ts string, and neither setter derives one
     * from the other.
     */
    @Override
    public double getTimestamp() {
        realm.checkIfValid();
        return row.getDouble(Realm.columnIndices.get("AdventureGroup").get("timestamp"));
    }

    @Override
    public void setTimestamp(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("AdventureGroup").get("timestamp"), value);
    }

    /**
     * Each call wraps the row's current link list in a new RealmList, so adding to the result
     * links rows directly in the table. Unlike the scalar getters, it does not call checkIfValid
     * first.
     */
    @Override
    public RealmList<com.solnodor.Network.Model.Child> getChildren() {
        return new RealmList(com.solnodor.Network.Model.Child.class, row.getLinkList(Realm.columnIndices.get("AdventureGroup").get("children")), realm);
    }

    @Override
    public void setChildren(RealmList<com.solnodor.Network.Model.Child> value) {
        // The links are replaced by the given elements. A null value leaves the list unchanged.
        // Each element must already be stored, because only its row index is linked.
        LinkView links = row.getLinkList(Realm.columnIndices.get("AdventureGroup").get("children"));
        if (value == null) {
            return;
        }
        links.clear();
        for (com.solnodor.Network.Model.Child linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public RealmList<com.solnodor.Network.Model.Adventure> getAdventures() {
        return new RealmList(com.solnodor.Network.Model.Adventure.class, row.getLinkList(Realm.columnIndices.get("AdventureGroup").get("adventures")), realm);
    }

    @Override
    public void setAdventures(RealmList<com.solnodor.Network.Model.Adventure> value) {
        // Same rules as setChildren: links are replaced, and null leaves the list unchanged.
        LinkView links = row.getLinkList(Realm.columnIndices.get("AdventureGroup").get("adventures"));
        if (value == null) {
            return;
        }
        links.clear();
        for (com.solnodor.Network.Model.Adventure linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Builds the schema only if the table is absent, adding columns in the order id, ts,
     * timestamp, children, adventures. These are the five columns that validateTable and
     * getFieldNames expect. The Child and Adventure tables are created first when missing, because
     * each link-list column needs its target table to exist. An existing table is returned as it
     * is, with no column check.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_AdventureGroup")) {
            Table table = transaction.getTable("class_AdventureGroup");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "ts");
            table.addColumn(ColumnType.DOUBLE, "timestamp");
            if (!transaction.hasTable("class_Child")) {
                ChildRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "children", transaction.getTable("class_Child"));
            if (!transaction.hasTable("class_Adventure")) {
                AdventureRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "adventures", transaction.getTable("class_Adventure"));
            // Making id the primary key is what lets copyOrUpdate find an existing row through
            // table.getPrimaryKey() and findFirstLong.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_AdventureGroup");
    }

    /**
     * Does nothing if the table is absent. Otherwise it requires exactly five columns, maps the
     * names of columns 0 to 4 to their types, and checks each expected name and type in turn; the
     * first mismatch throws IllegalStateException. A five-column table in which one column has an
     * unexpected name fails at the check for the name it replaced.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_AdventureGroup")) {
            Table table = transaction.getTable("class_AdventureGroup");
            if (table.getColumnCount() != 5) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for (long i = 0; i < 5; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("id")) {
                throw new IllegalStateException("Missing column 'id'");
            }
            if (columnTypes.get("id") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'id'");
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
            if (!columnTypes.containsKey("children")) {
                throw new IllegalStateException("Missing column 'children'");
            }
            if (columnTypes.get("children") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'Child' for column 'children'");
            }
            // For a link column the target table must also exist, since the links point into it.
            if (!transaction.hasTable("class_Child")) {
                throw new IllegalStateException("Missing table 'class_Child' for column 'children'");
            }
            if (!columnTypes.containsKey("adventures")) {
                throw new IllegalStateException("Missing column 'adventures'");
            }
            if (columnTypes.get("adventures") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'Adventure' for column 'adventures'");
            }
            if (!transaction.hasTable("class_Adventure")) {
                throw new IllegalStateException("Missing table 'class_Adventure' for column 'adventures'");
            }
        }
    }

    /**
     * Same names, in the same order, as the columns initTable adds.
     */
    public static List<String> getFieldNames() {
        return Arrays.asList("id", "ts", "timestamp", "children", "adventures");
    }

    /**
     * Only keys present in the JSON are written, and absent keys leave the field as it was. A
     * standalone object (realm null) gets a fresh list before the array is read, so earlier
     * elements are dropped. A managed object keeps its existing links, and each element becomes a
     * newly created row appended to them. For example, a managed group with two children, given a
     * children array of three, ends with five links.
     */
    public static void populateUsingJsonObject(com.solnodor.Network.Model.AdventureGroup obj, JSONObject json) throws JSONException {
        boolean standalone = obj.realm == null;
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("ts")) {
            obj.setTs(json.getString("ts"));
        }
        if (json.has("timestamp")) {
            obj.setTimestamp(json.getDouble("timestamp"));
        }
        if (json.has("children")) {
            if (standalone) {
                obj.setChildren(new RealmList<com.solnodor.Network.Model.Child>());
            }
            JSONArray array = json.getJSONArray("children");
            for (int i = 0; i < array.length(); i++) {
                com.solnodor.Network.Model.Child item = null;
                if (standalone) {
                    item = new com.solnodor.Network.Model.Child();
                } else {
                    item = obj.realm.createObject(com.solnodor.Network.Model.Child.class);
                }
                ChildRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getChildren().add(item);
            }
        }
        if (json.has("adventures")) {
            if (standalone) {
                obj.setAdventures(new RealmList<com.solnodor.Network.Model.Adventure>());
            }
            JSONArray array = json.getJSONArray("adventures");
            for (int i = 0; i < array.length(); i++) {
                com.solnodor.Network.Model.Adventure item = null;
                if (standalone) {
                    item = new com.solnodor.Network.Model.Adventure();
                } else {
                    item = obj.realm.createObject(com.solnodor.Network.Model.Adventure.class);
                }
                AdventureRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getAdventures().add(item);
            }
        }
    }

    /**
     * Reads one JSON object from the stream. A key whose value is null, and any unknown key, falls
     * through to skipValue, which consumes that value so the reader stays in step. Nested lists
     * follow populateUsingJsonObject: they are replaced on standalone objects and appended on
     * managed ones.
     */
    public static void populateUsingJsonStream(com.solnodor.Network.Model.AdventureGroup obj, JsonReader reader) throws IOException {
        boolean standalone = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("ts") && reader.peek() != JsonToken.NULL) {
                obj.setTs(reader.nextString());
            } else if (name.equals("timestamp") && reader.peek() != JsonToken.NULL) {
                obj.setTimestamp(reader.nextDouble());
            } else if (name.equals("children") && reader.peek() != JsonToken.NULL) {
                // The array is opened before the list is reset or any element is read, and
                // endArray runs once hasNext reports no more elements.
                reader.beginArray();
                if (standalone) {
                    obj.setChildren(new RealmList<com.solnodor.Network.Model.Child>());
                }
                while (reader.hasNext()) {
                    com.solnodor.Network.Model.Child item = null;
                    if (standalone) {
                        item = new com.solnodor.Network.Model.Child();
                    } else {
                        item = obj.realm.createObject(com.solnodor.Network.Model.Child.class);
                    }
                    ChildRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getChildren().add(item);
                }
                reader.endArray();
            } else if (name.equals("adventures") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) {
                    obj.setAdventures(new RealmList<com.solnodor.Network.Model.Adventure>());
                }
                while (reader.hasNext()) {
                    com.solnodor.Network.Model.Adventure item = null;
                    if (standalone) {
                        item = new com.solnodor.Network.Model.Adventure();
                    } else {
                        item = obj.realm.createObject(com.solnodor.Network.Model.Adventure.class);
                    }
                    AdventureRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getAdventures().add(item);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * With update false the id lookup is skipped and a new row is always created. With update true
     * the table is searched for a row whose primary key equals the object's id. If one is found, a
     * fresh proxy is bound to that row and its fields are overwritten; otherwise a new row is
     * created as in the non-update case. For example, id 7 stored at row index 3 yields a proxy on
     * row 3.
     */
    public static com.solnodor.Network.Model.AdventureGroup copyOrUpdate(Realm realm, com.solnodor.Network.Model.AdventureGroup object, boolean update) {
        boolean realmIsPrimaryKey = false;
        com.solnodor.Network.Model.AdventureGroup realmObject = null;
        if (update) {
            Table table = realm.getTable(com.solnodor.Network.Model.AdventureGroup.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists yet
            if (rowIndex != -1L) {
                realmIsPrimaryKey = true;
                realmObject = new AdventureGroupRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
            }
        }
        return realmIsPrimaryKey ? update(realm, realmObject, object) : copy(realm, object, update);
    }

    /**
     * Creates a new row and copies each field into it, storing a null ts as an empty string. Each
     * nested Child and Adventure goes through its proxy's copyOrUpdate with the same update flag
     * and is appended, so a null source list leaves the new row's list empty.
     */
    public static com.solnodor.Network.Model.AdventureGroup copy(Realm realm, com.solnodor.Network.Model.AdventureGroup newObject, boolean update) {
        com.solnodor.Network.Model.AdventureGroup realmObject = realm.createObject(com.solnodor.Network.Model.AdventureGroup.class);
        realmObject.setId(newObject.getId());
        realmObject.setTs(newObject.getTs() != null ? newObject.getTs() : "");
        realmObject.setTimestamp(newObject.getTimestamp());
        RealmList<com.solnodor.Network.Model.Child> childrenList = newObject.getChildren();
        if (childrenList != null) {
            RealmList<com.solnodor.Network.Model.Child> childrenRealmList = realmObject.getChildren();
            for (int i = 0; i < childrenList.size(); i++) {
                childrenRealmList.add(ChildRealmProxy.copyOrUpdate(realm, childrenList.get(i), update));
            }
        }
        RealmList<com.solnodor.Network.Model.Adventure> adventuresList = newObject.getAdventures();
        if (adventuresList != null) {
            RealmList<com.solnodor.Network.Model.Adventure> adventuresRealmList = realmObject.getAdventures();
            for (int i = 0; i < adventuresList.size(); i++) {
                adventuresRealmList.add(AdventureRealmProxy.copyOrUpdate(realm, adventuresList.get(i), update));
            }
        }
        return realmObject;
    }

    /**
     * id is not rewritten because it is the key the row was found by. Both link lists are cleared
     * before refilling, so a null source list leaves them empty rather than unchanged. Nested
     * objects are always merged with update true.
     */
    static com.solnodor.Network.Model.AdventureGroup update(Realm realm, com.solnodor.Network.Model.AdventureGroup realmObject, com.solnodor.Network.Model.AdventureGroup newObject) {
        realmObject.setTs(newObject.getTs() != null ? newObject.getTs() : "");
        realmObject.setTimestamp(newObject.getTimestamp());
        RealmList<com.solnodor.Network.Model.Child> childrenList = newObject.getChildren();
        RealmList<com.solnodor.Network.Model.Child> childrenRealmList = realmObject.getChildren();
        childrenRealmList.clear();
        if (childrenList != null) {
            for (int i = 0; i < childrenList.size(); i++) {
                childrenRealmList.add(ChildRealmProxy.copyOrUpdate(realm, childrenList.get(i), true));
            }
        }
        RealmList<com.solnodor.Network.Model.Adventure> adventuresList = newObject.getAdventures();
        RealmList<com.solnodor.Network.Model.Adventure> adventuresRealmList = realmObject.getAdventures();
        adventuresRealmList.clear();
        if (adventuresList != null) {
            for (int i = 0; i < adventuresList.size(); i++) {
                adventuresRealmList.add(AdventureRealmProxy.copyOrUpdate(realm, adventuresList.get(i), true));
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // Returns before any getter runs when the object is not valid. Link lists appear only as
        // their sizes, for example RealmList<Child>[2].
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("AdventureGroup = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ts:");
        stringBuilder.append(getTs() != null ? getTs() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timestamp:");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{children:");
        stringBuilder.append("RealmList<Child>[").append(getChildren().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{adventures:");
        stringBuilder.append("RealmList<Adventure>[").append(getAdventures().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash comes from the realm path, the table name and the row index, so it identifies
        // the stored row rather than its field values, matching what equals compares. The row
        // index is folded to 32 bits by XOR of its halves, so index 5 contributes 5.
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
        // Two proxies are equal only when they are of the same class and point at the same row
        // index, in a table of the same name, in the realm at the same path; field values are
        // never compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdventureGroupRealmProxy aAdventureGroup = (AdventureGroupRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aAdventureGroup.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAdventureGroup.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aAdventureGroup.row.getIndex()) return false;

        return true;
    }

}
