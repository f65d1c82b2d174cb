package com.solnodor.Network.Model;

import java.util.List;

/**
 * Response holding the step list plus the inherited status.
 */
public class GetStepsResult extends SimpleResult {
    private List<Step> steps;

    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }
}
