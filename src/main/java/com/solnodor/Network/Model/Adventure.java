/*
 * Realm-persisted adventure entry for a child. It keeps the server ids, a ts sort key, a
 * seconds-based timestamp and a JSON string cont; title and comment are read from cont, and
 * setContent writes it. timestamp and deleted are stored in seconds, while lastSync and modified
 * are stored in milliseconds through their Date overloads.
 */
package com.solnodor.Network.Model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Adventure extends RealmObject {

    /**
     * Local row id, separate from the server's aid; AdventureRepository.getNextPrimaryID derives
     * the next value from the largest id stored.
     */
    private int id;

    //    "cid":@"2822",
    private int cid;
    private int childID;
    //    "uid":@"614",
    private int uid;
    //    "aid":@"603",
    private int aid;
    //    "ts": "2014_01_20"   //(for sorting)
    private String ts;
    //    "timestamp":"1389732137",
    private double timestamp;
    //    "cont":"{\"title\":\"test\",\"text\":\"text\"}",
    private String cont;
    //    "deleted":"0",
    private double deleted;

    /**
     * Both hold milliseconds when set from a Date, unlike timestamp and deleted, which hold
     * seconds.
     */
    private long lastSync;
    private long modified;

    private RealmList<Image> images;

    @Ignore
    private List<Image> img;

    // model getters & setters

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

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Stores whole seconds in both fields: 1389732137000 ms gives timestamp 1389732137.0 and ts
     * "1389732137".
     */
    public void setTimestamp(Date date) {
        this.setTimestamp(date.getTime() / 1000);
        this.setTs(Long.toString(date.getTime() / 1000));
    }
    public void setTimestamp(String timestamp) {
        // ts is assigned before parsing, so "abc" leaves ts as "abc" while timestamp keeps its old
        // value.
        try {
            this.setTs(timestamp);
            this.setTimestamp(Double.valueOf(timestamp));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Date getCreatedDate() {
        // The cast drops fractional seconds before scaling, so 1389732137.9 becomes 1389732137000
        // ms.
        return new Date((long)getTimestamp() * 1000);
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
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
        // Stored in seconds; AdventureRepository.findDeletedAdventures treats any value above 0 as
        // deleted.
        this.setDeleted(date.getTime() / 1000);
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }
    public void setLastSync(Date date) {
        this.setLastSync(date.getTime());
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
    public void setModified(Date modified) {
        this.setModified(modified.getTime());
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

    /**
     * Get title from Adventure's json message content
     * @return Title of adventure or an empty string if decoding json data fails
     */
    public String getTitle() {
        // A null cont, non-object JSON or a missing key all end in the catch and yield "". For
        // example, {"title":"test","text":"text"} yields "test".
        try {
            JsonParser parser = new JsonParser();
            JsonObject cont = parser.parse(getCont()).getAsJsonObject();

            return cont.get("title").getAsString();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get comment from Adventure's json message content
     * @return Comment of adventure or an empty string if decoding json data fails
     */
    public String getComment() {
        // Same parsing as getTitle, reading the "text" key instead.
        try {
            JsonParser parser = new JsonParser();
            JsonObject cont = parser.parse(getCont()).getAsJsonObject();

            return cont.get("text").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replace the content with a json object holding the given title and comment.
     */
    public void setContent(String title, String comment) {

        // A null argument is left out of the object, so setContent("test", null) stores
        // {"title":"test"} and getComment then returns "". If a JSONException occurs, cont keeps
        // its old value.
        try {
            JSONObject content = new JSONObject();
            if (title != null) {
                content.put("title", title);
            }

            if (comment != null) {
                content.put("text", comment);
            }

            setCont(content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
