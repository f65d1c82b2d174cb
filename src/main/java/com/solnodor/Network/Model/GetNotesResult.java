/*
 * Adds a list of Note objects to SimpleResult's status and error fields.
 */
package com.solnodor.Network.Model;

import java.util.List;

public class GetNotesResult extends SimpleResult {
    List<Note> no;

    public List<Note> getNo() {
        return no;
    }

    public void setNo(List<Note> no) {
        this.no = no;
    }
}
