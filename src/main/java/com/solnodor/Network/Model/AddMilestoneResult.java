package com.solnodor.Network.Model;

/**
 * Adds the mid of the new milestone from the /v2/addmilestone response to the SimpleResult fields.
 */
public class AddMilestoneResult extends SimpleResult {

    private int mid;

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }
}
