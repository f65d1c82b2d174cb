package com.solnodor.Network.Model;

import io.realm.RealmObject;

/**
 * The other parent. pid is the partner's user id; state is the link state /getpartner reports
 * (1 invited, 3 linked, 4 invitation received).
 */
public class Partner extends RealmObject {

    private int pid;
    private int state;
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
