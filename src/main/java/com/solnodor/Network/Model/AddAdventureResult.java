package com.solnodor.Network.Model;

/**
 * Adds the aid of the new adventure from the /v2/addadventure response to the SimpleResult fields.
 */
public class AddAdventureResult extends SimpleResult {

    private int aid;

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }
}
