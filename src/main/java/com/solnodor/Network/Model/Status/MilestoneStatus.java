package com.solnodor.Network.Model.Status;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A milestone the server holds for a child: its mid, as listed in the overview.
 */
public class MilestoneStatus extends RealmObject {

    private int id;
    private RealmList<RealmInt> imgRealm;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RealmList<RealmInt> getImgRealm() {
        return imgRealm;
    }

    public void setImgRealm(RealmList<RealmInt> imgRealm) {
        this.imgRealm = imgRealm;
    }
}
