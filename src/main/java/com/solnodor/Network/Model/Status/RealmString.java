/*
 * Wraps a single String as a Realm object so that strings can be kept in a RealmList.
 */
package com.solnodor.Network.Model.Status;

import io.realm.RealmObject;

/**
 * A String in a RealmList.
 */
public class RealmString extends RealmObject {

    private String val;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
