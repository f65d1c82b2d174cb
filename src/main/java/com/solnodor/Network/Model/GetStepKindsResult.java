/*
 * Adds a list of StepKind objects to SimpleResult's status and error fields.
 */
package com.solnodor.Network.Model;

import java.util.List;

public class GetStepKindsResult extends SimpleResult {
    private List<StepKind> kinds;

    public List<StepKind> getKinds() {
        return kinds;
    }

    public void setKinds(List<StepKind> kinds) {
        this.kinds = kinds;
    }
}
