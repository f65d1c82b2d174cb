/*
 * Maps the Overview model onto the class_Overview table, which holds an integer primary key id, a
 * list of links to ChildsStatus rows, and single links to PartnerStatus, KindsStatus and
 * StepsStatus rows. Accessors go through the backing row and store linked objects by their row
 * index. initTable builds each linked table before the column that points at it, and validateTable
 * checks the same five columns. The JSON readers and copy helpers hand each linked object to that
 * type's own proxy, so nested data is filled or copied in one pass. copyOrUpdate reuses an
 * existing row when one with a matching id is found.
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

public class OverviewRealmProxy extends com.solnodor.Network.Model.Overview {

    @Override
    public int getId() {
        realm.checkIfValid();
        // Same lookup path as every accessor here: class name "Overview", then field name, to a
        // column index.
        return (int) row.getLong(Realm.columnIndices.get("Overview").get("id"));
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("Overview").get("id"), value);
    }

    @Override
    public RealmList<com.solnodor.Network.Model.Status.ChildsStatus> getChilds() {
        // A new RealmList wraps the row's link list on each call, so adds and removes on it change
        // the stored links directly.
        return new RealmList<com.solnodor.Network.Model.Status.ChildsStatus>(com.solnodor.Network.Model.Status.ChildsStatus.class, row.getLinkList(Realm.columnIndices.get("Overview").get("childs")), realm);
    }

    @Override
    public void setChilds(RealmList<com.solnodor.Network.Model.Status.ChildsStatus> value) {
        // Existing links are replaced by the items in value. A null value changes nothing. Every
        // item must already have a row in this Realm, because only its row index is stored.
        LinkView links = row.getLinkList(Realm.columnIndices.get("Overview").get("childs"));
        if (value == null) {
            return;
        }
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public com.solnodor.Network.Model.Status.PartnerStatus getPartner() {
        // An unset link reads as null; otherwise the Realm turns the linked row index into a
        // PartnerStatus object.
        if (row.isNullLink(Realm.columnIndices.get("Overview").get("partner"))) {
            return null;
        }
        return realm.get(com.solnodor.Network.Model.Status.PartnerStatus.class, row.getLink(Realm.columnIndices.get("Overview").get("partner")));
    }

    @Override
    public void setPartner(com.solnodor.Network.Model.Status.PartnerStatus value) {
        // Null clears the link instead of writing an index.
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Overview").get("partner"));
            return;
        }
        // Only the row index of value is stored, so value must be a managed object of this same
        // Realm.
        row.setLink(Realm.columnIndices.get("Overview").get("partner"), value .row.getIndex());
    }

    @Override
    public com.solnodor.Network.Model.Status.KindsStatus getKinds() {
        // Same null handling as the partner link, applied to the kinds column.
        if (row.isNullLink(Realm.columnIndices.get("Overview").get("kinds"))) {
            return null;
        }
        return realm.get(com.solnodor.Network.Model.Status.KindsStatus.class, row.getLink(Realm.columnIndices.get("Overview").get("kinds")));
    }

    @Override
    public void setKinds(com.solnodor.Network.Model.Status.KindsStatus value) {
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Overview").get("kinds"));
            return;
        }
        row.setLink(Realm.columnIndices.get("Overview").get("kinds"), value .row.getIndex());
    }

    @Override
    public com.solnodor.Network.Model.Status.StepsStatus getSteps() {
        // Same null handling as the partner link, applied to the steps column.
        if (row.isNullLink(Realm.columnIndices.get("Overview").get("steps"))) {
            return null;
        }
        return realm.get(com.solnodor.Network.Model.Status.StepsStatus.class, row.getLink(Realm.columnIndices.get("Overview").get("steps")));
    }

    @Override
    public void setSteps(com.solnodor.Network.Model.Status.StepsStatus value) {
        if (value == null) {
            row.nullifyLink(Realm.columnIndices.get("Overview").get("steps"));
            return;
        }
        row.setLink(Realm.columnIndices.get("Overview").get("steps"), value .row.getIndex());
    }

    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Overview")) {
            // hasTable was false, so getTable yields a new empty table that still needs all five
            // columns.
            Table table = transaction.getTable("class_Overview");
            table.addColumn(ColumnType.INTEGER, "id");
            // A link column needs its target table to exist, so each target is created first
            // through its own proxy if it is absent.
            if (!transaction.hasTable("class_ChildsStatus")) {
                ChildsStatusRealmProxy.initTable(transaction);
            }
            // childs uses LINK_LIST so one Overview row can point at many ChildsStatus rows; the
            // other three columns use LINK to point at a single row.
            table.addColumnLink(ColumnType.LINK_LIST, "childs", transaction.getTable("class_ChildsStatus"));
            if (!transaction.hasTable("class_PartnerStatus")) {
                PartnerStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "partner", transaction.getTable("class_PartnerStatus"));
            if (!transaction.hasTable("class_KindsStatus")) {
                KindsStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "kinds", transaction.getTable("class_KindsStatus"));
            if (!transaction.hasTable("class_StepsStatus")) {
                StepsStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "steps", transaction.getTable("class_StepsStatus"));
            // id becomes the primary key, which copyOrUpdate relies on when it searches for an
            // existing row.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_Overview");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // If class_Overview is absent, nothing is checked and no exception is thrown.
        if (transaction.hasTable("class_Overview")) {
            Table table = transaction.getTable("class_Overview");
            // Exactly five columns are expected, matching the five names in getFieldNames; an
            // extra or missing column fails here before any name is checked.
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
            if (!columnTypes.containsKey("childs")) {
                throw new IllegalStateException("Missing column 'childs'");
            }
            if (columnTypes.get("childs") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'ChildsStatus' for column 'childs'");
            }
            // Besides the column type, the table that a link column points at must exist; only its
            // presence is checked here.
            if (!transaction.hasTable("class_ChildsStatus")) {
                throw new IllegalStateException("Missing table 'class_ChildsStatus' for column 'childs'");
            }
            if (!columnTypes.containsKey("partner")) {
                throw new IllegalStateException("Missing column 'partner'");
            }
            if (columnTypes.get("partner") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'PartnerStatus' for column 'partner'");
            }
            if (!transaction.hasTable("class_PartnerStatus")) {
                throw new IllegalStateException("Missing table 'class_PartnerStatus' for column 'partner'");
            }
            if (!columnTypes.containsKey("kinds")) {
                throw new IllegalStateException("Missing column 'kinds'");
            }
            if (columnTypes.get("kinds") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'KindsStatus' for column 'kinds'");
            }
            if (!transaction.hasTable("class_KindsStatus")) {
                throw new IllegalStateException("Missing table 'class_KindsStatus' for column 'kinds'");
            }
            if (!columnTypes.containsKey("steps")) {
                throw new IllegalStateException("Missing column 'steps'");
            }
            if (columnTypes.get("steps") != ColumnType.LINK) {
                throw new IllegalStateException("Invalid type 'StepsStatus' for column 'steps'");
            }
            if (!transaction.hasTable("class_StepsStatus")) {
                throw new IllegalStateException("Missing table 'class_StepsStatus' for column 'steps'");
            }
        }
    }

    public static List<String> getFieldNames() {
        // The order matches the column order that initTable builds.
        return Arrays.asList("id", "childs", "partner", "kinds", "steps");
    }

    public static void populateUsingJsonObject(com.solnodor.Network.Model.Overview obj, JSONObject json)
        throws JSONException {
        Realm realm = obj.realm;
        // A null realm means obj is standalone, so nested objects are built as plain instances
        // instead of new rows in the Realm.
        boolean standalone = realm == null;
        if (json.has("id")) {
            obj.setId(json.getInt("id"));
        }
        if (json.has("childs")) {
            // A standalone object gets a new empty list first so the getChilds().add calls below
            // have a list to append to; a managed object appends to whatever links its list
            // already holds.
            if (standalone) {
                obj.setChilds(new RealmList<com.solnodor.Network.Model.Status.ChildsStatus>());
            }
            JSONArray array = json.getJSONArray("childs");
            for (int i = 0; i < array.length(); i++) {
                com.solnodor.Network.Model.Status.ChildsStatus item = null;
                if (standalone) {
                    item = new com.solnodor.Network.Model.Status.ChildsStatus();
                } else {
                    // Each child row is created before it is filled, because adding it to the link
                    // list stores only its row index.
                    item = obj.realm.createObject(com.solnodor.Network.Model.Status.ChildsStatus.class);
                }
                // Each array element must be a JSON object; getJSONObject throws JSONException
                // otherwise, including for a JSON null.
                ChildsStatusRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getChilds().add(item);
            }
        }
        if (json.has("partner")) {
            com.solnodor.Network.Model.Status.PartnerStatus partnerObj = null;
            if (standalone) {
                partnerObj = new com.solnodor.Network.Model.Status.PartnerStatus();
            } else {
                partnerObj = obj.realm.createObject(com.solnodor.Network.Model.Status.PartnerStatus.class);
            }
            // Unlike the stream reader, this reader does not skip a key that is present with a
            // null value: getJSONObject throws JSONException for it.
            PartnerStatusRealmProxy.populateUsingJsonObject(partnerObj, json.getJSONObject("partner"));
            obj.setPartner(partnerObj);
        }
        if (json.has("kinds")) {
            com.solnodor.Network.Model.Status.KindsStatus kindsObj = null;
            if (standalone) {
                kindsObj = new com.solnodor.Network.Model.Status.KindsStatus();
            } else {
                kindsObj = obj.realm.createObject(com.solnodor.Network.Model.Status.KindsStatus.class);
            }
            KindsStatusRealmProxy.populateUsingJsonObject(kindsObj, json.getJSONObject("kinds"));
            obj.setKinds(kindsObj);
        }
        if (json.has("steps")) {
            com.solnodor.Network.Model.Status.StepsStatus stepsObj = null;
            if (standalone) {
                stepsObj = new com.solnodor.Network.Model.Status.StepsStatus();
            } else {
                stepsObj = obj.realm.createObject(com.solnodor.Network.Model.Status.StepsStatus.class);
            }
            StepsStatusRealmProxy.populateUsingJsonObject(stepsObj, json.getJSONObject("steps"));
            obj.setSteps(stepsObj);
        }
    }

    public static void populateUsingJsonStream(com.solnodor.Network.Model.Overview obj, JsonReader reader)
        throws IOException {
        // Same standalone rule as the JSONObject reader: without a Realm, nested objects are plain
        // instances.
        boolean standalone = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Each branch checks for JSON null first; a null value, like an unknown name, falls
            // through to skipValue so the reader stays aligned.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextInt());
            } else if (name.equals("childs") && reader.peek() != JsonToken.NULL) {
                // The array is opened before the loop, and the child proxy consumes exactly one
                // object on each pass, leaving the reader at the next element or at the end of the
                // array.
                reader.beginArray();
                if (standalone) {
                    obj.setChilds(new RealmList<com.solnodor.Network.Model.Status.ChildsStatus>());
                }
                while (reader.hasNext()) {
                    com.solnodor.Network.Model.Status.ChildsStatus item = null;
                    if (standalone) {
                        item = new com.solnodor.Network.Model.Status.ChildsStatus();
                    } else {
                        item = obj.realm.createObject(com.solnodor.Network.Model.Status.ChildsStatus.class);
                    }
                    ChildsStatusRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getChilds().add(item);
                }
                reader.endArray();
            } else if (name.equals("partner") && reader.peek() != JsonToken.NULL) {
                com.solnodor.Network.Model.Status.PartnerStatus linkedObj = null;
                if (standalone) {
                    linkedObj = new com.solnodor.Network.Model.Status.PartnerStatus();
                } else {
                    linkedObj = obj.realm.createObject(com.solnodor.Network.Model.Status.PartnerStatus.class);
                }
                // The partner proxy consumes the nested object itself, so this method needs no
                // extra beginObject or endObject.
                PartnerStatusRealmProxy.populateUsingJsonStream(linkedObj, reader);
                obj.setPartner(linkedObj);
            } else if (name.equals("kinds") && reader.peek() != JsonToken.NULL) {
                com.solnodor.Network.Model.Status.KindsStatus linkedObj = null;
                if (standalone) {
                    linkedObj = new com.solnodor.Network.Model.Status.KindsStatus();
                } else {
                    linkedObj = obj.realm.createObject(com.solnodor.Network.Model.Status.KindsStatus.class);
                }
                KindsStatusRealmProxy.populateUsingJsonStream(linkedObj, reader);
                obj.setKinds(linkedObj);
            } else if (name.equals("steps") && reader.peek() != JsonToken.NULL) {
                com.solnodor.Network.Model.Status.StepsStatus linkedObj = null;
                if (standalone) {
                    linkedObj = new com.solnodor.Network.Model.Status.StepsStatus();
                } else {
                    linkedObj = obj.realm.createObject(com.solnodor.Network.Model.Status.StepsStatus.class);
                }
                StepsStatusRealmProxy.populateUsingJsonStream(linkedObj, reader);
                obj.setSteps(linkedObj);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static com.solnodor.Network.Model.Overview copyOrUpdate(Realm realm, com.solnodor.Network.Model.Overview object, boolean update) {
        com.solnodor.Network.Model.Overview realmObject = null;
        // canUpdate starts as the caller's flag and is turned off when no row with this id exists,
        // so the object is copied instead.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(com.solnodor.Network.Model.Overview.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Searches the primary key column for the incoming id. For example, id 7 with no
            // matching row falls through to copy, while a match at row 3 wraps row 3 in a new
            // proxy.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists yet
            if (rowIndex != -1L) {
                // The proxy is wired by hand to the found row and Realm instead of going through
                // createObject, so no new row is added.
                realmObject = new OverviewRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object);
        } else {
            // The caller's original update flag is passed on even here, so nested children can
            // still be matched to existing rows by their own keys.
            return copy(realm, object, update);
        }
    }

    public static com.solnodor.Network.Model.Overview copy(Realm realm, com.solnodor.Network.Model.Overview newObject, boolean update) {
        // A new row is always created, and id is written after creation.
        com.solnodor.Network.Model.Overview realmObject = realm.createObject(com.solnodor.Network.Model.Overview.class);
        realmObject.setId(newObject.getId());
        // A null child list or a null link is left empty or unset on the new row.
        RealmList<com.solnodor.Network.Model.Status.ChildsStatus> childsList = newObject.getChilds();
        if (childsList != null) {
            RealmList<com.solnodor.Network.Model.Status.ChildsStatus> childsRealmList = realmObject.getChilds();
            for (int i = 0; i < childsList.size(); i++) {
                // Each child goes through its own copyOrUpdate with the same flag, and the
                // returned managed object is what gets linked, since links store row indices.
                childsRealmList.add(ChildsStatusRealmProxy.copyOrUpdate(realm, childsList.get(i), update));
            }
        }
        com.solnodor.Network.Model.Status.PartnerStatus partnerObj = newObject.getPartner();
        if (partnerObj != null) {
            realmObject.setPartner(PartnerStatusRealmProxy.copyOrUpdate(realm, partnerObj, update));
        }
        com.solnodor.Network.Model.Status.KindsStatus kindsObj = newObject.getKinds();
        if (kindsObj != null) {
            realmObject.setKinds(KindsStatusRealmProxy.copyOrUpdate(realm, kindsObj, update));
        }
        com.solnodor.Network.Model.Status.StepsStatus stepsObj = newObject.getSteps();
        if (stepsObj != null) {
            realmObject.setSteps(StepsStatusRealmProxy.copyOrUpdate(realm, stepsObj, update));
        }
        return realmObject;
    }

    static com.solnodor.Network.Model.Overview update(Realm realm, com.solnodor.Network.Model.Overview realmObject, com.solnodor.Network.Model.Overview newObject) {
        // id is not rewritten because the row was found by that id. The child list is cleared
        // before it is refilled, so a null list in newObject leaves it empty.
        RealmList<com.solnodor.Network.Model.Status.ChildsStatus> childsList = newObject.getChilds();
        RealmList<com.solnodor.Network.Model.Status.ChildsStatus> childsRealmList = realmObject.getChilds();
        childsRealmList.clear();
        if (childsList != null) {
            for (int i = 0; i < childsList.size(); i++) {
                // Children are always passed to their proxy with update true, whatever their
                // table's key setup.
                childsRealmList.add(ChildsStatusRealmProxy.copyOrUpdate(realm, childsList.get(i), true));
            }
        }
        com.solnodor.Network.Model.Status.PartnerStatus partnerObj = newObject.getPartner();
        if (partnerObj != null) {
            // For single links, the update flag is whether the target table has a primary key, so
            // the target proxy is only asked to update when there is a key to match on.
            realmObject.setPartner(PartnerStatusRealmProxy.copyOrUpdate(realm, partnerObj, realm.getTable(com.solnodor.Network.Model.Status.PartnerStatus.class).hasPrimaryKey()));
        } else {
            // A null link in newObject clears the stored link, whereas copy leaves it unset.
            realmObject.setPartner(null);
        }
        com.solnodor.Network.Model.Status.KindsStatus kindsObj = newObject.getKinds();
        if (kindsObj != null) {
            realmObject.setKinds(KindsStatusRealmProxy.copyOrUpdate(realm, kindsObj, realm.getTable(com.solnodor.Network.Model.Status.KindsStatus.class).hasPrimaryKey()));
        } else {
            realmObject.setKinds(null);
        }
        com.solnodor.Network.Model.Status.StepsStatus stepsObj = newObject.getSteps();
        if (stepsObj != null) {
            realmObject.setSteps(StepsStatusRealmProxy.copyOrUpdate(realm, stepsObj, realm.getTable(com.solnodor.Network.Model.Status.StepsStatus.class).hasPrimaryKey()));
        } else {
            realmObject.setSteps(null);
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // A row that is no longer valid prints as "Invalid object" without any column being read.
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("Overview = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{childs:");
        // Lists print only their size, and links only their type name or null. For id 3, two
        // children and no links, the result is Overview =
        // [{id:3},{childs:RealmList<ChildsStatus>[2]},{partner:null},{kinds:null},{steps:null}].
        stringBuilder.append("RealmList<ChildsStatus>[").append(getChilds().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{partner:");
        stringBuilder.append(getPartner() != null ? "PartnerStatus" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{kinds:");
        stringBuilder.append(getKinds() != null ? "KindsStatus" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{steps:");
        stringBuilder.append(getSteps() != null ? "StepsStatus" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Built from the realm path, table name and row index, exactly the values equals compares,
        // so equal proxies hash alike; the long index is folded to an int by XORing its halves.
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
        // Equality is by location: same class, same Realm path, same table name and same row
        // index. Field values are never compared.
        if (o == null || getClass() != o.getClass()) return false;
        OverviewRealmProxy aOverview = (OverviewRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aOverview.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aOverview.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aOverview.row.getIndex()) return false;

        return true;
    }

}
