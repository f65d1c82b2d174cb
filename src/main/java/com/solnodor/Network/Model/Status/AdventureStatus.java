package com.solnodor.Network.Model.Status;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An adventure the server holds for a child: its aid, as listed in the overview.
 */
public class AdventureStatus extends RealmObject {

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
