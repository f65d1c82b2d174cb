/*
 * Queries Note objects on a Realm instance opened from the given context. It selects notes by nid,
 * notes whose nid is 0, and notes with a positive modified or deleted value.
 */
package com.solnodor.Network.Model;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

public class NoteRepository {

    private Realm realm;

    public NoteRepository(Context ctx) {
        realm = Realm.getInstance(ctx);
    }

    /**
     * Matches on nid rather than the primary key id.
     */
    public Note findNote(int nid) {
        return realm.where(Note.class).equalTo("nid", nid).findFirst();
    }

    public List<Note> findNewNotes() {
        return realm.where(Note.class).equalTo("nid", 0).findAll();
    }

    public List<Note> findModifiedNotes() {
        return realm.where(Note.class).greaterThan("modified", 0).findAll();
    }

    public List<Note> findDeletedNotes() {
        return realm.where(Note.class).greaterThan("deleted", 0.0).findAll();
    }

    public int getNextPrimaryID() {
        // Returns one above the highest stored id.
        return realm.where(Note.class).findAll().max("id").intValue() + 1;
    }

}
