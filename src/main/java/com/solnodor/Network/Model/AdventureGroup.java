/*
 * Realm-persisted group that gathers adventures under one ts key together with the related
 * children. Its date, title, comment and images all come from the first adventure in the list, and
 * timestamp follows the same seconds rules as Adventure.
 */
package com.solnodor.Network.Model;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class AdventureGroup extends RealmObject {

    private int id;

    //    "ts": "2014_01_20"   //(for sorting)
    private String ts;
    //    "timestamp":"1389732137",
    private double timestamp;

    private RealmList<Adventure> adventures;

    private RealmList<Child> children;

    // model getters & setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
     * Whole seconds in both fields, as in Adventure.setTimestamp(Date).
     */
    public void setTimestamp(Date date) {
        this.setTimestamp(date.getTime() / 1000);
        this.setTs(Long.toString(date.getTime() / 1000));
    }

    public void setTimestamp(String timestamp) {
        // ts is set first, so a non-numeric string changes ts but leaves timestamp as it was.
        try {
            this.setTs(timestamp);
            this.setTimestamp(Double.valueOf(timestamp));
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public RealmList<Adventure> getAdventures() {
        return adventures;
    }

    public void setAdventures(RealmList<Adventure> adventures) {
        this.adventures = adventures;
    }

    public RealmList<Child> getChildren() {
        return children;
    }

    public void setChildren(RealmList<Child> children) {
        this.children = children;
    }

    // Custom getters and setters

    public Date getCreatedDate() {
        // Relies on adventures being set and holding at least one entry; getTitle and getImages
        // below rely on the same.
        return getAdventures().first().getCreatedDate();
    }

    public String getTitle() {
        return getAdventures().first().getTitle();
    }

    public String getComment() {
        Adventure adventure = null;
        // A null list yields null here, whereas a first adventure with bad JSON yields "".
        if (getAdventures() != null) {
            adventure = getAdventures().first();
        }

        return (adventure != null) ? adventure.getComment() : null;
    }

    public RealmList<Image> getImages() {
        Adventure adventure = getAdventures().first();
        return adventure != null ? adventure.getImages() : null;
    }
}
