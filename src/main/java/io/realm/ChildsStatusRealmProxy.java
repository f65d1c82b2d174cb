/*
 * Backs the ChildsStatus model with one row of a Realm table: each accessor reads or writes a
 * column of the current row, found by class and field name in Realm.columnIndices. Static methods
 * handle the schema and the ways objects arrive. initTable creates the table and its three linked
 * tables, and validateTable checks an existing one. The two populate methods fill an object from
 * JSON, and copy and update move a standalone object's values into managed rows, recursing into
 * AdventureStatus, MilestoneStatus and NoteStatus through their own proxies. equals and hashCode
 * compare storage location, not field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.AdventureStatus;
import com.solnodor.Network.Model.Status.ChildsStatus;
import com.solnodor.Network.Model.Status.MilestoneStatus;
import com.solnodor.Network.Model.Status.NoteStatus;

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

public class ChildsStatusRealmProxy extends ChildsStatus {

    /**
     * The column is read as a long and narrowed to int, so a stored value outside the int range
     * would come back truncated rather than raising an error.
     */
    @Override
    public int getCid() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("ChildsStatus").get("cid"));
    }

    /**
     * The int is widened to long for storage, so every int value round-trips through getCid
     * unchanged.
     */
    @Override
    public void setCid(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("ChildsStatus").get("cid"), value);
    }

    @Override
    public int getImg() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("ChildsStatus").get("img"));
    }

    @Override
    public void setImg(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("ChildsStatus").get("img"), value);
    }

    /**
     * Each call wraps the row's link list in a new RealmList, so adds and removals through the
     * returned list write straight to this row's links rather than to a copy.
     */
    @Override
    public RealmList<AdventureStatus> getAd() {
        return new RealmList<AdventureStatus>(AdventureStatus.class, row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("ad")), realm);
    }

    @Override
    public void setAd(RealmList<AdventureStatus> value) {
        // Only the row index of each element is stored, so every element must already be a managed
        // object with a row. Existing links are replaced by the new rows. A null value leaves the
        // list unchanged.
        LinkView links = row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("ad"));
        if (value == null) return;
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public RealmList<MilestoneStatus> getMi() {
        return new RealmList<MilestoneStatus>(MilestoneStatus.class, row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("mi")), realm);
    }

    /**
     * Works like setAd: each element must already have a row, the old links are cleared, and a
     * null value leaves the existing links untouched.
     */
    @Override
    public void setMi(RealmList<MilestoneStatus> value) {
        LinkView links = row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("mi"));
        if (value == null) return;
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public RealmList<NoteStatus> getNo() {
        return new RealmList<NoteStatus>(NoteStatus.class, row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("no")), realm);
    }

    /**
     * Works like setAd for the NoteStatus links: each element must already have a row, and a null
     * value changes nothing.
     */
    @Override
    public void setNo(RealmList<NoteStatus> value) {
        LinkView links = row.getLinkList(Realm.columnIndices.get("ChildsStatus").get("no"));
        if (value == null) return;
        links.clear();
        for (RealmObject linkedObject : value) {
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Linked tables must exist before addColumnLink can point at them, so each missing target
     * table is built first through its own proxy. Columns are added in the order cid, img, ad, mi,
     * no, the same order getFieldNames returns. If the table already exists it is returned as it
     * is, with no schema check; validateTable does that.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_ChildsStatus")) {
            // getTable is called on the missing name here, and the table it returns receives the
            // new columns.
            Table table = transaction.getTable("class_ChildsStatus");
            table.addColumn(ColumnType.INTEGER, "cid");
            table.addColumn(ColumnType.INTEGER, "img");
            if (!transaction.hasTable("class_AdventureStatus")) {
                AdventureStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "ad", transaction.getTable("class_AdventureStatus"));
            if (!transaction.hasTable("class_MilestoneStatus")) {
                MilestoneStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "mi", transaction.getTable("class_MilestoneStatus"));
            if (!transaction.hasTable("class_NoteStatus")) {
                NoteStatusRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "no", transaction.getTable("class_NoteStatus"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_ChildsStatus");
    }

    /**
     * Does nothing when the table is absent. Otherwise it throws IllegalStateException on the
     * first mismatch: for example, a table whose img column had a string type would fail with
     * "Invalid type 'int' for column 'img'". For link columns only the existence of the target
     * table is checked, not that table's own columns.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (transaction.hasTable("class_ChildsStatus")) {
            Table table = transaction.getTable("class_ChildsStatus");
            // Exactly five columns are required, so an extra column fails here even if all five
            // expected ones are present.
            if (table.getColumnCount() != 5) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // The map is built only from the first five column positions, which is enough because
            // the count check above already fixed the total at five.
            for (long i = 0; i < 5; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if (!columnTypes.containsKey("cid")) {
                throw new IllegalStateException("Missing column 'cid'");
            }
            if (columnTypes.get("cid") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'cid'");
            }

            if (!columnTypes.containsKey("img")) {
                throw new IllegalStateException("Missing column 'img'");
            }
            if (columnTypes.get("img") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'img'");
            }

            if (!columnTypes.containsKey("ad")) {
                throw new IllegalStateException("Missing column 'ad'");
            }
            if (columnTypes.get("ad") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'AdventureStatus' for column 'ad'");
            }
            if (!transaction.hasTable("class_AdventureStatus")) {
                throw new IllegalStateException("Missing table 'class_AdventureStatus' for column 'ad'");
            }

            if (!columnTypes.containsKey("mi")) {
                throw new IllegalStateException("Missing column 'mi'");
            }
            if (columnTypes.get("mi") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'MilestoneStatus' for column 'mi'");
            }
            if (!transaction.hasTable("class_MilestoneStatus")) {
                throw new IllegalStateException("Missing table 'class_MilestoneStatus' for column 'mi'");
            }

            if (!columnTypes.containsKey("no")) {
                throw new IllegalStateException("Missing column 'no'");
            }
            if (columnTypes.get("no") != ColumnType.LINK_LIST) {
                throw new IllegalStateException("Invalid type 'NoteStatus' for column 'no'");
            }
            if (!transaction.hasTable("class_NoteStatus")) {
                throw new IllegalStateException("Missing table 'class_NoteStatus' for column 'no'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("cid", "img", "ad", "mi", "no");
    }

    /**
     * Keys missing from the JSON leave their fields untouched. For a managed object the children
     * are created in the same Realm and appended to the existing list, so links from before stay
     * in place. A standalone object gets a fresh empty list each time the key is present. Values
     * of the wrong type make json.getInt or getJSONArray throw JSONException, including a JSON
     * null for a list key.
     */
    public static void populateUsingJsonObject(ChildsStatus obj, JSONObject json)
        throws JSONException {
        // Objects without a Realm get standalone children instead of managed ones
        boolean standalone = obj.realm == null;
        if (json.has("cid")) {
            obj.setCid(json.getInt("cid"));
        }
        if (json.has("img")) {
            obj.setImg(json.getInt("img"));
        }
        if (json.has("ad")) {
            if (standalone) { obj.setAd(new RealmList<AdventureStatus>()); }
            JSONArray array = json.getJSONArray("ad");
            for (int i = 0; i < array.length(); i++) {
                AdventureStatus item;
                if (standalone) {
                    item = new AdventureStatus();
                } else {
                    item = obj.realm.createObject(AdventureStatus.class);
                }
                // The child is filled after being created, so for managed children the child proxy
                // writes straight into its new row.
                AdventureStatusRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getAd().add(item);
            }
        }
        if (json.has("mi")) {
            if (standalone) { obj.setMi(new RealmList<MilestoneStatus>()); }
            JSONArray array = json.getJSONArray("mi");
            for (int i = 0; i < array.length(); i++) {
                MilestoneStatus item;
                if (standalone) {
                    item = new MilestoneStatus();
                } else {
                    item = obj.realm.createObject(MilestoneStatus.class);
                }
                MilestoneStatusRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getMi().add(item);
            }
        }
        if (json.has("no")) {
            if (standalone) { obj.setNo(new RealmList<NoteStatus>()); }
            JSONArray array = json.getJSONArray("no");
            for (int i = 0; i < array.length(); i++) {
                NoteStatus item;
                if (standalone) {
                    item = new NoteStatus();
                } else {
                    item = obj.realm.createObject(NoteStatus.class);
                }
                NoteStatusRealmProxy.populateUsingJsonObject(item, array.getJSONObject(i));
                obj.getNo().add(item);
            }
        }
    }

    /**
     * The stream must be positioned at the start of an object, and it is left just past that
     * object's end. Keys may come in any order; unknown keys and keys whose value is JSON null
     * fall through to skipValue, so a null list leaves the field unchanged instead of failing.
     */
    public static void populateUsingJsonStream(ChildsStatus obj, JsonReader reader)
        throws IOException {
        boolean standalone = obj.realm == null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("cid") && reader.peek() != JsonToken.NULL) {
                obj.setCid(reader.nextInt());
            } else if (name.equals("img") && reader.peek() != JsonToken.NULL) {
                obj.setImg(reader.nextInt());
            } else if (name.equals("ad") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) { obj.setAd(new RealmList<AdventureStatus>()); }
                while (reader.hasNext()) {
                    AdventureStatus item;
                    if (standalone) {
                        item = new AdventureStatus();
                    } else {
                        item = obj.realm.createObject(AdventureStatus.class);
                    }
                    // The child proxy consumes exactly one nested object from the same reader,
                    // which keeps the array loop aligned on the next element.
                    AdventureStatusRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getAd().add(item);
                }
                reader.endArray();
            } else if (name.equals("mi") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) { obj.setMi(new RealmList<MilestoneStatus>()); }
                while (reader.hasNext()) {
                    MilestoneStatus item;
                    if (standalone) {
                        item = new MilestoneStatus();
                    } else {
                        item = obj.realm.createObject(MilestoneStatus.class);
                    }
                    MilestoneStatusRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getMi().add(item);
                }
                reader.endArray();
            } else if (name.equals("no") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                if (standalone) { obj.setNo(new RealmList<NoteStatus>()); }
                while (reader.hasNext()) {
                    NoteStatus item;
                    if (standalone) {
                        item = new NoteStatus();
                    } else {
                        item = obj.realm.createObject(NoteStatus.class);
                    }
                    NoteStatusRealmProxy.populateUsingJsonStream(item, reader);
                    obj.getNo().add(item);
                }
                reader.endArray();
            } else {
                // skipValue also consumes a whole nested object or array, so unexpected structures
                // under unknown keys do not break the parse.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static ChildsStatus copyOrUpdate(Realm realm, ChildsStatus object, boolean update) {
        // No primary key, so the object is always copied
        return copy(realm, object, false);
    }

    /**
     * Always creates a new row, even if the source is already managed. For example, a source with
     * two ad entries yields one new ChildsStatus row plus whatever rows
     * AdventureStatusRealmProxy.copyOrUpdate produces for the two entries, linked in the same
     * order. The update flag is not used for this object itself, only passed on to the children.
     */
    public static ChildsStatus copy(Realm realm, ChildsStatus newObject, boolean update) {
        ChildsStatus realmObject = realm.createObject(ChildsStatus.class);
        realmObject.setCid(newObject.getCid());
        realmObject.setImg(newObject.getImg());

        RealmList<AdventureStatus> ad = newObject.getAd();
        // A null source list leaves the new row's links empty, while an empty list adds nothing
        // either, so both end in the same state.
        if (ad != null) {
            RealmList<AdventureStatus> adRealmList = realmObject.getAd();
            for (int i = 0; i < ad.size(); i++) {
                adRealmList.add(AdventureStatusRealmProxy.copyOrUpdate(realm, ad.get(i), update));
            }
        }
        RealmList<MilestoneStatus> mi = newObject.getMi();
        if (mi != null) {
            RealmList<MilestoneStatus> miRealmList = realmObject.getMi();
            for (int i = 0; i < mi.size(); i++) {
                miRealmList.add(MilestoneStatusRealmProxy.copyOrUpdate(realm, mi.get(i), update));
            }
        }
        RealmList<NoteStatus> no = newObject.getNo();
        if (no != null) {
            RealmList<NoteStatus> noRealmList = realmObject.getNo();
            for (int i = 0; i < no.size(); i++) {
                noRealmList.add(NoteStatusRealmProxy.copyOrUpdate(realm, no.get(i), update));
            }
        }
        return realmObject;
    }

    /**
     * Overwrites a managed row with the values of newObject. Each link list is cleared before
     * refilling, so a null list in newObject leaves the row with no links, unlike setAd, where
     * null keeps the old links. Children are passed on with update set to true.
     */
    static ChildsStatus update(Realm realm, ChildsStatus realmObject, ChildsStatus newObject) {
        realmObject.setCid(newObject.getCid());
        realmObject.setImg(newObject.getImg());
        RealmList<AdventureStatus> adList = newObject.getAd();
        RealmList<AdventureStatus> adRealmList = realmObject.getAd();
        adRealmList.clear();
        if (adList != null) {
            for (int i = 0; i < adList.size(); i++) {
                adRealmList.add(AdventureStatusRealmProxy.copyOrUpdate(realm, adList.get(i), true));
            }
        }
        RealmList<MilestoneStatus> miList = newObject.getMi();
        RealmList<MilestoneStatus> miRealmList = realmObject.getMi();
        miRealmList.clear();
        if (miList != null) {
            for (int i = 0; i < miList.size(); i++) {
                miRealmList.add(MilestoneStatusRealmProxy.copyOrUpdate(realm, miList.get(i), true));
            }
        }
        RealmList<NoteStatus> noList = newObject.getNo();
        RealmList<NoteStatus> noRealmList = realmObject.getNo();
        noRealmList.clear();
        if (noList != null) {
            for (int i = 0; i < noList.size(); i++) {
                noRealmList.add(NoteStatusRealmProxy.copyOrUpdate(realm, noList.get(i), true));
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // Checking validity first avoids reading from a row that is no longer usable; an invalid
        // object prints a fixed text instead.
        if (!isValid()) return "Invalid object";
        // Link lists are shown only by size, so an object with three adventures prints
        // "{ad:RealmList<AdventureStatus>[3]}" rather than the adventures themselves.
        return "ChildsStatus = ["
                + "{cid:" + getCid() + "}"
                + ",{img:" + getImg() + "}"
                + ",{ad:"
                + "RealmList<AdventureStatus>["
                + getAd().size()
                + "]}"
                + ",{mi:"
                + "RealmList<MilestoneStatus>["
                + getMi().size()
                + "]}"
                + ",{no:"
                + "RealmList<NoteStatus>["
                + getNo().size()
                + "]}"
                + "]";
    }

    /**
     * Mixes the Realm path, table name and row index with the usual 17 and 31 multipliers,
     * matching the three values equals compares. A null path or name contributes 0.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR of its halves; for an index of 5 the upper
        // half is 0, so 5 is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two distinct proxy instances pointing at the same row of the same table in the same Realm
     * file are equal, whatever their field values. Objects of any other class, including a
     * standalone ChildsStatus, are never equal to a proxy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChildsStatusRealmProxy aChildsStatus = (ChildsStatusRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aChildsStatus.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        String tableName = row.getTable().getName();
        String otherTableName = aChildsStatus.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aChildsStatus.row.getIndex()) return false;

        return true;
    }

}
