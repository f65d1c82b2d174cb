/*
 * Realm record of one milestone that also has the shape of the server's JSON. id is the local key
 * and mid the server's. The Date overloads convert differently: ts and deleted get milliseconds
 * divided by 1000, while lastSync and modified get the milliseconds unchanged. The text sits as a
 * JSON string in cont: setContent writes it with org.json, and getTitle and getComments read it
 * back with Gson.
 */
package com.solnodor.Network.Model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A milestone of a child. mid 0 marks one not yet sent. cont holds JSON with the keys title and
 * comment. ts and deleted are in seconds, while modified and lastSync are in milliseconds.
 */
public class Milestone extends RealmObject {

    /**
     * Local primary key, kept apart from the server id mid.
     */
    @PrimaryKey
    private int id;

    private int childID;
    private int uid;
    private int mid;
    private int kind;
    /**
     * A double, so fractional seconds from the server are kept; the Date setter still stores whole
     * seconds only.
     */
    private double ts;
    private int cid;
    private String cont;
    private double deleted;
    private long lastSync;
    private long modified;

    private RealmList<Image> images;

    /**
     * The images as the server sends them; only images is stored.
     */
    @Ignore
    private List<Image> img;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChildID() {
        return childID;
    }

    public void setChildID(int childID) {
        this.childID = childID;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public double getTs() {
        return ts;
    }

    public void setTs(double ts) {
        this.ts = ts;
    }

    public void setTs(Date date) {
        // Long division drops the milliseconds before widening: 1500000000999 ms is stored as
        // 1500000000.0.
        setTs(date.getTime() / 1000);
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getCont() {
        return cont;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public double getDeleted() {
        return deleted;
    }

    public void setDeleted(double deleted) {
        this.deleted = deleted;
    }

    public void setDeleted(Date date) {
        // Same truncation as setTs(Date): the milliseconds are cut off before the value is stored.
        setDeleted(date.getTime() / 1000);
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public void setLastSync(Date date) {
        // Stored in milliseconds, unlike ts and deleted.
        setLastSync(date.getTime());
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setModified(Date date) {
        setModified(date.getTime());
    }

    public RealmList<Image> getImages() {
        return images;
    }

    public void setImages(RealmList<Image> images) {
        this.images = images;
    }

    public List<Image> getImg() {
        return img;
    }

    public void setImg(List<Image> img) {
        this.img = img;
    }

    public Date getCreatedDate() {
        // Turns the seconds back into milliseconds: ts 1500000000.5 gives 1500000000500. The cast
        // drops any fraction below a millisecond.
        return new Date((long)(getTs() * 1000));
    }

    /**
     * A null argument is left out of the JSON.
     */
    public void setContent(String title, String comment) {
        // A JSONException is only printed, and cont keeps its old value because setCont is not
        // reached.
        try {
            JSONObject o = new JSONObject();
            if (title != null) {
                o.put("title", title);
            }
            if (comment != null) {
                o.put("comment", comment);
            }
            // With both arguments null, cont becomes "{}", and both getters then return "".
            setCont(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a missing key, returns "".
     */
    public String getTitle() {
        try {
            // Malformed JSON and a missing key both land in the catch: get returns null for a
            // missing key, and getAsString on it throws.
            JsonObject o = new JsonParser().parse(getCont()).getAsJsonObject();
            return o.get("title").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getComments() {
        try {
            // Reads the key written from setContent's comment argument, with the same "" fallback
            // as getTitle.
            JsonObject o = new JsonParser().parse(getCont()).getAsJsonObject();
            return o.get("comment").getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}
