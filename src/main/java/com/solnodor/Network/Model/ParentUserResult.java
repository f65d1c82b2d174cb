package com.solnodor.Network.Model;

/**
 * Response of /register and /v2/login: the parent's uid, name and session token (to) plus the
 * inherited status.
 */
public class ParentUserResult extends SimpleResult {

    private String uid;
    private String name;
    private String to;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
