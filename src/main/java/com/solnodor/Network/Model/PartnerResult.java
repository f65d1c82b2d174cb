package com.solnodor.Network.Model;

/**
 * Response of /invitepartner and /getpartner: the link state (0 none, 1 own invite pending,
 * 2 removed, 3 linked, 4 invited by the partner), the partner's user id pid and name, plus the
 * inherited status.
 */
public class PartnerResult extends SimpleResult {

    private int state;
    private int pid;
    private String name;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
