package com.solnodor.Network.Model;

/**
 * Adds the cid of the new child from the /addchild response to the SimpleResult fields.
 */
public class AddChildResult extends SimpleResult {

    private int cid;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }
}
