package com.solnodor.Network.Model.Status;

import io.realm.RealmObject;

/**
 * The partner entry of the overview; DataSynchronizer only checks that it is present.
 */
public class PartnerStatus extends RealmObject {

    private int pid;
    private int state;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
