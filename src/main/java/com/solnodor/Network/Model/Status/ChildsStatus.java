/*
 * Realm-persisted record that ties an integer cid and an int img to three lists of
 * AdventureStatus, MilestoneStatus and NoteStatus objects; it only stores and returns values
 * through plain getters and setters.
 */
package com.solnodor.Network.Model.Status;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ChildsStatus extends RealmObject {

    private int cid;
    private int img;
    /**
     * The setters assign whatever list reference they are given, so a null list or a list with
     * duplicate entries is kept as is.
     */
    private RealmList<AdventureStatus> ad;
    private RealmList<MilestoneStatus> mi;
    private RealmList<NoteStatus>      no;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public RealmList<AdventureStatus> getAd() {
        return ad;
    }

    public void setAd(RealmList<AdventureStatus> ad) {
        this.ad = ad;
    }

    public RealmList<MilestoneStatus> getMi() {
        return mi;
    }

    public void setMi(RealmList<MilestoneStatus> mi) {
        this.mi = mi;
    }

    public RealmList<NoteStatus> getNo() {
        return no;
    }

    public void setNo(RealmList<NoteStatus> no) {
        this.no = no;
    }
}
