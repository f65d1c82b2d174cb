/*
 * Realm record that pairs a child id and a content kind with a sync timestamp, so each kind of a
 * child's data can have its own sync time.
 */
package com.solnodor.Network.Model;

import io.realm.RealmObject;

public class ChildDataSyncState extends RealmObject {

    /**
     * Values stored in syncKind: milestones 1, adventures 2, notes 3.
     */
    public static class ChildSyncKind {
        public static final int MILESTONE = 1;
        public static final int ADVENTURE = 2;
        public static final int NOTE = 3;
    }

    private int childId;
    private int syncKind;
    private long syncTimestamp;

    // model getters & setters

    public int getChildId() {
        return childId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public int getSyncKind() {
        return syncKind;
    }

    public void setSyncKind(int syncKind) {
        this.syncKind = syncKind;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }
}
