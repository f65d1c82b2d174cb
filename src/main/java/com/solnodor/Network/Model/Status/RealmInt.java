package com.solnodor.Network.Model.Status;

import io.realm.RealmObject;

/**
 * An int in a RealmList, e.g. one id of an overview list.
 */
public class RealmInt extends RealmObject {

    private int val;

    public RealmInt() {
    }

    public RealmInt(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }
}
