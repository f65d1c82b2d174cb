/*
 * Server reply to an image upload, adding the new image's numeric iid.
 */
package com.solnodor.Network.Model;

public class AddImageResult extends SimpleResult {

    //    "iid":339

    private int iid;

    public int getIid() {
        return iid;
    }

    public void setIid(int iid) {
        this.iid = iid;
    }
}
