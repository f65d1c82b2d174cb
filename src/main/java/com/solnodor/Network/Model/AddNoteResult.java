package com.solnodor.Network.Model;

/**
 * Adds the nid of the new note from the /v2/addnote response to the SimpleResult fields.
 */
public class AddNoteResult extends SimpleResult {

    private int nid;

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }
}
