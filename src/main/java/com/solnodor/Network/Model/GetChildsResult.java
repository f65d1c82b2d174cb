package com.solnodor.Network.Model;

import java.util.List;

/**
 * Response holding the child list plus the inherited status.
 */
public class GetChildsResult extends SimpleResult {
    List<Child> child;

    public List<Child> getChild() {
        return child;
    }

    public void setChild(List<Child> child) {
        this.child = child;
    }
}
