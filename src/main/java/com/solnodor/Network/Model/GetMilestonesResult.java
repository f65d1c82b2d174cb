/*
 * Adds a list of Milestone objects to SimpleResult's status and error fields.
 */
package com.solnodor.Network.Model;

import java.util.List;

public class GetMilestonesResult extends SimpleResult {
    List<Milestone> mi;

    public List<Milestone> getMi() {
        return mi;
    }

    public void setMi(List<Milestone> mi) {
        this.mi = mi;
    }
}
