package com.solnodor.Network.Model.Status;

import io.realm.RealmObject;

/**
 * A note the server holds for a child: its nid, as listed in the overview.
 */
public class NoteStatus extends RealmObject {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
